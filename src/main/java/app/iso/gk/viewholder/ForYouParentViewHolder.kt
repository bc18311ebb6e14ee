/*
 * Shows one titled section whose inner list renders media items through a LibraryAdapter. That
 * adapter shares the caller's GallerySelection, and the parent can ask it to redraw its
 * multi-select controls.
 */
package app.iso.gk.viewholder

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.CardForYouParentBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GallerySelection

class ForYouParentViewHolder(
    private val binding: CardForYouParentBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun setTitle(title: String) {
        binding.txtTitle.text = title
    }

    fun setupRecyclerViewChild(
        mediaItems: List<MediaItemObj>,
        activity: Activity,
        selection: GallerySelection
    ) {
        val childAdapter = LibraryAdapter(
            activity = activity
        ).also {
            it.selection = selection
        }
        binding.recyclerViewChild.adapter = childAdapter
        childAdapter.submitList(mediaItems)
    }
    /**
     * Does nothing if the inner list has no adapter or an adapter of another type, so calling it
     * before setupRecyclerViewChild has no effect.
     */
    fun refreshSelection() {
        (binding.recyclerViewChild.adapter as? LibraryAdapter)?.refreshMultiSelectControls()
    }
}
