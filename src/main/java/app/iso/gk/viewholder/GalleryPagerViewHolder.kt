/*
 * Binds one page of a zoomable media viewer. It loads a preview into the zoomable thumbnail, reads
 * and sets that thumbnail's zoom, and installs a double-tap reset. It also toggles the video
 * controls and the volume icon. Zoom state is read from and written to the thumbnail's ZoomEngine.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardGalleryPagerBinding
import app.iso.gk.utils.setPreviewImage
import com.bumptech.glide.Glide
import com.otaliastudios.zoom.ZoomEngine

class GalleryPagerViewHolder(
    private val binding: CardGalleryPagerBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun viewerZoom(): Float =
        binding.thumbnail.engine.zoom

    fun setViewerZoom(value: Float) {
        // Clamps the zoom to the 1x to 4x range, so 6f becomes 4x and 0.5f becomes 1x; the true
        // flag animates the change.
        binding.thumbnail.engine.zoomTo(value.coerceIn(1f, 4f), true)
    }

    fun setImage(cover: Uri?) {
        // A null cover leaves whatever image the thumbnail already shows.
        cover?.let { binding.thumbnail.setPreviewImage(it) }
    }

    fun setZoomImageListener(listener: ZoomEngine.Listener) {
        binding.thumbnail.engine.addListener(listener)
    }

    /**
     * Time of the last unmatched tap in milliseconds; 0 means no tap is pending, so the next tap
     * only records its time.
     */
    private var mLastTimeClick: Long = 0
    fun resetZoomPosition(){
        // A second tap within 300 ms resets the zoom to 1x.
        binding.thumbnail.setOnClickListener {
            if (System.currentTimeMillis() - mLastTimeClick < 300L) {
                mLastTimeClick = 0
                binding.thumbnail.engine.zoomTo(1f, true)
            } else mLastTimeClick = System.currentTimeMillis()
        }
    }

    fun showLayoutPlayVideo(isVideo: Boolean) {
        binding.layoutControlsVideo.visibility = if(isVideo) View.VISIBLE else View.GONE
    }
    fun setIconVolume(isVolumeEnabled: Boolean) {
        binding.btnVolume.setImageResource(
            if(isVolumeEnabled) R.drawable.ic_volume_on else R.drawable.ic_volume_off
        )
    }
    /**
     * Clears any Glide request and image held by the thumbnail.
     */
    fun clearThumbnail(context: Context) {
        Glide.with(context).clear(binding.thumbnail)
    }
}
