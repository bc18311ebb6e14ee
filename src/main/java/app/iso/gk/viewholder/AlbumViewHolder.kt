/*
 * Binds one album card in a RecyclerView: up to four preview thumbnails loaded through Glide, an
 * optional title and count summary, badges, and the selection state. setThumbnails compares the
 * new cover keys with those cached in coverKeys and skips the work when nothing visible would
 * change. showPlaceholderCover and clearThumbnails reset that cache, so the next setThumbnails
 * call always rebinds. Selection support reads the album key that setAlbumKey stores in the item
 * view's tag.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageButton
import androidx.compose.runtime.Composable
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.databinding.CardAlbumBinding
import app.iso.gk.databinding.LayoutImgAlbumGridBinding
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.custom.AlbumTileLayout
import app.iso.gk.utils.AlbumItemControls
import app.iso.gk.utils.AlbumTileContent
import app.iso.gk.utils.setMediaThumbnail
import app.obvoto.shared.controls.AlbumStorageLocation
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget

class AlbumViewHolder(
    private val binding: CardAlbumBinding,
    useAlbumSummary: Boolean = true,
    interactiveCover: Boolean = false,
    albumCaption: (@Composable () -> Unit)? = null,
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Cover keys from the last full bind. Null means the next setThumbnails call must rebind.
     */
    private var coverKeys: List<AlbumTileContent.Cover>? = null
    private val summary: SharedAlbumSummary? =
        if (useAlbumSummary) SharedAlbumSummary(binding) else null

    /**
     * Runs after summary and before coverLayout are built. The cast throws if the cover's parent
     * is not an AlbumTileLayout. The tile handles presses only when the cover itself is not
     * interactive.
     */
    init {
        (binding.albumCover.parent as AlbumTileLayout)
            .handlesCoverPress = !interactiveCover
    }

    /**
     * A caller-supplied caption wins. Otherwise the summary's content is shown, or nothing when
     * summary is null.
     */
    private val coverLayout = SharedAlbumCover(
        binding,
        passThroughTouches = !interactiveCover,
        sharedCaption = albumCaption ?: { if (summary != null) summary.Content() },
    )

    private val layouts: List<LayoutImgAlbumGridBinding> = listOf(
        binding.layout1, binding.layout2, binding.layout3, binding.layout4
    )

    private val playIndicators: List<ImageButton> = layouts.map { it.play }

    /**
     * Built on first use, so holders that never touch badges or the selection circle never create
     * it.
     */
    private val controls: AlbumItemControls by lazy {
        AlbumItemControls(
            binding.selectionCircle,
            binding.btnExpandMedia,
            binding.favoriteBadge,
            binding.pinBadge,
            binding.sdBadge,
            binding.newBadge,
        )
    }

    fun setThumbnails(mediaItems: List<MediaItemObj>, previewCount: Int) {
        val coverKeys = AlbumTileContent.covers(mediaItems, previewCount)
        // The count is clamped to the four layouts, which also keeps layouts[index] below in
        // range. A previewCount of 0 shows 1 item and 7 shows 4. An empty mediaItems list gives 0
        // items.
        val visibleItems = mediaItems.take(previewCount.coerceIn(1, 4))
        // Skip rebinding when the covers are unchanged and every visible thumbnail is loaded or loading
        if (this.coverKeys == coverKeys && visibleItems.indices.all { index ->
                val item = visibleItems[index]
                // PDF and audio items are treated as ready without checking a Glide request.
                if (item.isPdf || item.isAudio) {
                    true
                } else {
                    // Reads the Glide request already attached to the view. A null request fails
                    // the check and forces a rebind.
                    val request = DrawableImageViewTarget(layouts[index].thumbnail).request
                    request?.isComplete == true || request?.isRunning == true
                }
            }
        ) {
            return
        }
        this.coverKeys = coverKeys
        // Ranges over 0 to 4. It is 0 only when mediaItems is empty, in which case every layout
        // below is hidden.
        coverLayout.count = visibleItems.size

        layouts.forEachIndexed { index, layout ->
            val item = visibleItems.getOrNull(index)
            layout.root.visibility = if (item != null) View.VISIBLE else View.GONE
            if (item != null) {
                if (item.uri != null) {
                    layout.thumbnail.setMediaThumbnail(item)
                } else {
                    // Row exists for layout, but there is no real content to show.
                    // Clear Glide to avoid showing an old image in a recycled holder.
                    Glide.with(layout.thumbnail).clear(layout.thumbnail)
                    layout.thumbnail.setImageDrawable(null)
                }
                playIndicators[index].visibility = if (item.isVideo) View.VISIBLE else View.GONE
            } else {
                // Hidden layouts can carry a recycled thumbnail from a previous album item,
                // so the Glide request is cancelled as well.
                if (layout.thumbnail.drawable != null) {
                    Glide.with(layout.thumbnail).clear(layout.thumbnail)
                }
                playIndicators[index].visibility = View.GONE
            }
        }
    }

    /**
     * Does not touch the thumbnails. It only resets the cache, shows a single-tile cover and hides
     * play icons.
     */
    fun showPlaceholderCover() {
        coverKeys = null
        coverLayout.count = 1
        playIndicators.forEach { it.visibility = View.GONE }
    }

    /**
     * Cancels the Glide loads on all four thumbnails. Resetting coverKeys keeps the next
     * setThumbnails call from being skipped.
     */
    fun clearThumbnails(context: Context) {
        coverKeys = null
        Glide.with(context.applicationContext).clear(binding.layout1.thumbnail)
        Glide.with(context.applicationContext).clear(binding.layout2.thumbnail)
        Glide.with(context.applicationContext).clear(binding.layout3.thumbnail)
        Glide.with(context.applicationContext).clear(binding.layout4.thumbnail)
    }

    fun clearIcPlay() {
        playIndicators.forEach {
            it.visibility = View.GONE
        }
    }

    fun setName(name: String) {
        summary?.title = name
    }

    /**
     * Like the other summary setters, this does nothing when the holder was built without a
     * summary.
     */
    fun setNrItems(nrItems: Int) {
        summary?.total = nrItems.toString()
    }

    fun setMediaTypeCounts(album: Album) {
        summary?.photos = album.photoCount
        summary?.videos = album.videoCount
    }

    fun setAlbumKey(albumKey: String) {
        itemView.tag = albumKey
    }

    fun setStorageBadgeOffset(pixels: Int) {
        controls.setStorageBadgeOffset(pixels)
    }

    fun showFavorite(favorite: Boolean) {
        controls.showFavorite(favorite)
    }

    fun showPinned(pinned: Boolean) {
        controls.showPinned(pinned)
    }

    fun showMediaBadges(location: AlbumStorageLocation?, isNew: Boolean) {
        controls.showMediaBadges(location, isNew)
    }

    fun showSelectionOverlay(show: Boolean) {
        // Dims the card to 55% opacity and sets the activated state so state-based drawables can
        // react.
        itemView.alpha = if (show) 0.55f else 1f
        itemView.isActivated = show
    }

    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> {
        return object : ItemDetailsLookup.ItemDetails<String>() {
            /**
             * May be RecyclerView.NO_POSITION while the holder is detached or pending a layout
             * update.
             */
            override fun getPosition(): Int = bindingAdapterPosition

            /**
             * Null if setAlbumKey was never called, or if the tag holds something other than a
             * String.
             */
            override fun getSelectionKey(): String? = itemView.tag as? String
        }
    }

    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        controls.showSelectionCircle(show, checked)
        // The cover's expand control follows the selection circle's visibility.
        coverLayout.showExpand = show
    }

    fun setOnSelectionCircleClick(listener: () -> Unit) {
        controls.setOnSelectionCircleClick(listener)
    }

    fun setOnExpandViewerClick(listener: () -> Unit) {
        controls.setOnExpandViewerClick(listener)
    }

}
