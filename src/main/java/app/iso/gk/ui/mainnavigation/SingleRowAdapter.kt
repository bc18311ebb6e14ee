/*
 * Shows one given view as the single row of a RecyclerView while visible() returns true.
 */
package app.iso.gk.ui.mainnavigation

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class SingleRowAdapter(
  private val visible: () -> Boolean,
  private val content: View,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  init {
    setHasStableIds(true)
  }

  /**
   * visible() is checked on every call, so a change to it shows only after the adapter is
   * notified.
   */
  override fun getItemCount(): Int = if (visible()) 1 else 0

  override fun getItemId(position: Int): Long = 0L

  /**
   * The same content view is reused, so it is detached from any earlier parent first, as a view
   * can have only one parent.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    (content.parent as? ViewGroup)?.removeView(content)
    content.layoutParams = RecyclerView.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    )
    return object : RecyclerView.ViewHolder(content) {}
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
}
