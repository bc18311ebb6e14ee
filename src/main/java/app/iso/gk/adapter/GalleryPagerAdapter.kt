/*
 * Binds each pager page to a media item, mapping between adapter positions and media indices
 * through MediaViewerPositionUtil, which also decides the item count from the media count and the
 * Context. Binding sets the image, sets up zoom for images and resets it for videos, and shows the
 * play layout for videos. It also records which holders currently show a video, so
 * toggleIconVolume can push the current isVolumeEnabled to every visible video page. Recycled
 * holders have their thumbnail cleared.
 */
package app.iso.gk.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardGalleryPagerBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaViewerPositionUtil
import app.iso.gk.viewholder.GalleryPagerViewHolder
import com.otaliastudios.zoom.ZoomEngine
import com.otaliastudios.zoom.ZoomImageView

class GalleryPagerAdapter(
    private val mediaItems: List<MediaItemObj>,
    private val zoomListener: ZoomEngine.Listener,

    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
        const val VIEW_TYPE_MEDIA = 0
    }

    /**
     * Maps an adapter position to the holder currently bound to a video at that position; image
     * pages are kept out of it.
     */
    private var videoViews: HashMap<Int, GalleryPagerViewHolder> = HashMap()

    var isVolumeEnabled: Boolean = false

    /**
     * Callers set isVolumeEnabled first, because this only copies the flag to the tracked video
     * holders.
     */
    fun toggleIconVolume() {
        videoViews.forEach { (_, view) ->
            view.setIconVolume(isVolumeEnabled)
        }
    }

    private fun addHolderToVideoMap(isVideo: Boolean, position: Int, holder: GalleryPagerViewHolder) {
        // A reused holder may still sit under its old position. For example, if a holder moves
        // from position 3 to 5, this drops entry 3 before position 5 is set or cleared.
        videoViews.values.remove(holder)
        if (isVideo) videoViews[position] = holder else videoViews.remove(position)

    }

    override fun getItemViewType(position: Int): Int = VIEW_TYPE_MEDIA

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = CardGalleryPagerBinding.inflate(inflater, parent, false)
        return GalleryPagerViewHolder(binding)
    }

    override fun getItemCount(): Int =
        MediaViewerPositionUtil.getItemCount(mediaItems.size, context)

    fun getAdapterPositionForMediaIndex(mediaIndex: Int): Int =
        MediaViewerPositionUtil.getAdapterPositionForMediaIndex(mediaIndex, context)

    fun getMediaIndex(position: Int): Int =
        MediaViewerPositionUtil.getMediaIndex(position, context)

    fun getMedia(position: Int): MediaItemObj? =
        mediaItems.getOrNull(getMediaIndex(position))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as GalleryPagerViewHolder
        // Unlike getMedia, this indexes directly, so a mapped index outside mediaItems throws.
        val media = mediaItems[getMediaIndex(position)]
        val isVideo = media.isVideo

        holder.setImage(media.uri)

        // Only image pages get the zoom listener and the double-tap reset; a video page drops the
        // listener and returns to 1x, so a reused holder never keeps the zoom of an earlier page.
        if (!isVideo) {
            holder.setZoomImageListener(zoomListener)
            holder.resetZoomPosition()
        } else holder.itemView.findViewById<ZoomImageView>(R.id.thumbnail).engine.run {
            removeListener(zoomListener)
            zoomTo(1f, false)
        }

        holder.showLayoutPlayVideo(isVideo)

        addHolderToVideoMap(isVideo, position, holder)
        // Runs on every bind so a reused holder shows the current volume state, not that of its
        // previous page.
        holder.setIconVolume(isVolumeEnabled)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? GalleryPagerViewHolder)?.clearThumbnail(context)
    }
}
