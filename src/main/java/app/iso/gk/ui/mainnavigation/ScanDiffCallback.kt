/*
 * Lets DiffUtil match old and new scan rows: an equal id means the same row, and full equality
 * means nothing to redraw.
 */
package app.iso.gk.ui.mainnavigation

import androidx.recyclerview.widget.DiffUtil

class ScanDiffCallback(
  private val old: List<DuplicateActivityFragment.ScanRow>,
  private val next: List<DuplicateActivityFragment.ScanRow>,
) : DiffUtil.Callback() {
  override fun getOldListSize(): Int = old.size

  override fun getNewListSize(): Int = next.size

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    return old[oldItemPosition].id == next[newItemPosition].id
  }

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    // DiffUtil asks this only for pairs whose ids already matched.
    return old[oldItemPosition] == next[newItemPosition]
  }
}
