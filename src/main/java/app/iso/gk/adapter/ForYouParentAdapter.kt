/*
 * Lists albums as rows, each holding a child list of its media items, and shares one
 * GallerySelection across all rows. On every selection change, the media items of all albums are
 * gathered and synced through CrossAlbumSelection. All rows are then rebound with a "selection"
 * payload that only refreshes their marks. restoreViewerSelection reloads the selection from App
 * state. Clicking a row stores its items in App.mediaItems and navigates to the album info screen.
 */
package app.iso.gk.adapter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.navigation.Navigation
import androidx.recyclerview.widget.ListAdapter

import app.iso.gk.R
import app.iso.gk.databinding.CardForYouParentBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.DiffUtils
import app.iso.gk.utils.GallerySelection
import app.iso.gk.viewholder.ForYouParentViewHolder

class ForYouParentAdapter(
    private val activity: Activity
) : ListAdapter<Album, ForYouParentViewHolder>(DiffUtils.FOR_YOU_DIFF_CALLBACK) {
    // Cross-album gallery selection shared by all child sub-adapters.
    private val selection = GallerySelection().apply {
        // Items are gathered from currentList at the moment of change, so they match whichever
        // albums are submitted then.
        onChanged = {
            val allItems = mutableListOf<MediaItemObj>()
            for (album in currentList) allItems.addAll(album.mediaItems)
            CrossAlbumSelection.sync(allItems, this)
            notifyItemRangeChanged(0, itemCount, "selection")
        }
    }
    /**
     * Restore the cross-album selection from App.viewerSelectedMediaIds, limited to the
     * media items currently shown.
     */
    fun restoreViewerSelection() {
        if (!App.viewerMultiSelectActive) {
            selection.clear()
            return
        }
        // With no albums shown there is nothing to match, so the existing selection is kept
        // unchanged.
        if (currentList.isEmpty()) return
        val allKeys = ArrayList<String>()
        for (album in currentList) {
            for (item in album.mediaItems) {
                allKeys.add(item.id.toString())
            }
        }
        val currentIdSet = allKeys.toSet()
        // Only ids still on screen survive; for example, saved {"3","9"} with shown items 3 and 5
        // restores {"3"}.
        val restored = App.viewerSelectedMediaIds.intersect(currentIdSet)
        selection.replace(restored)
    }

    override fun onBindViewHolder(holder: ForYouParentViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any payload means only the selection changed, so the full bind and child list setup are
        // skipped.
        if (payloads.isNotEmpty()) {
            holder.refreshSelection()
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onViewAttachedToWindow(holder: ForYouParentViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Re-sync selection marks on views recycled while a selection is active.
        holder.refreshSelection()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ForYouParentViewHolder {
        val binding = CardForYouParentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ForYouParentViewHolder(binding)
    }


    override fun onBindViewHolder(holder: ForYouParentViewHolder, position: Int) {
        setupRecyclerViewChild(holder, position)
    }

    private fun setupRecyclerViewChild(holder: ForYouParentViewHolder, position: Int) {
        val album = getItem(position)
        val mediaItems = album.mediaItems
        holder.setTitle(album.name)
        holder.setupRecyclerViewChild(mediaItems, activity, selection)

        holder.itemView.setOnClickListener {
            // The album's items go into App.mediaItems, and its name and optional folder path go
            // into the navigation arguments.
            App.mediaItems = mediaItems
            val bundle = Bundle().apply {
                putString("albumNameKey", album.name)
                album.folderPath?.let { putString("albumFolderKey", it) }
            }
            Navigation.findNavController(it)
                .navigate(R.id.action_albumsFragment_to_albumInfoFragment, bundle)
        }
    }
}
