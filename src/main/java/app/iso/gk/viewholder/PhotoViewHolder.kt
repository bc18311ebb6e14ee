/*
 * Binds one media item to a photo grid card: its thumbnail, a caption for audio and document
 * tiles, status badges and the selection controls. The favorite and pin flags are stored
 * separately by showFavoriteIndicator and showMediaBadges, and every badge-changing call goes
 * through updatePriorityBadge, so each repaint uses the latest value of both. The selection
 * library reads the key from getItemDetailsLookup, so setMediaId must run before that key is read.
 * Methods reset translations and visibilities on every bind because the holder is recycled.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.View
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardPhotoBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.NewMediaIndicatorPrefs
import app.iso.gk.utils.SharedStatusBadges
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.setMediaThumbnail
import com.bumptech.glide.Glide

class PhotoViewHolder(val binding: CardPhotoBinding) : RecyclerView.ViewHolder(binding.root) {
    private val caption = SharedPhotoCaption(binding)
    private val content = SharedMediaTileContent(binding.root, binding.thumbnail, binding.songDetails)

    private var mediaId: String? = null
    /**
     * Kept as a field so a later showMediaBadges call does not lose the favorite state, and the
     * reverse.
     */
    private var favoriteBadgeShown = false
    private var pinBadgeShown = false
    /**
     * Lazy, so the badge helper is built on the first badge update, not when the holder is
     * created.
     */
    private val selectionBadges by lazy { SharedStatusBadges(binding.selectionCircle, binding.iconFavorite, binding.pinBadge, binding.sdBadge) }

    private fun updatePriorityBadge() {
        selectionBadges.show(favoriteBadgeShown, pinBadgeShown)
    }

    fun setThumbnail(mediaItem: MediaItemObj) {
        binding.thumbnail.setMediaThumbnail(mediaItem)
        val audio = mediaItem.isAudio
        val image = mediaItem.isImage
        // Anything that is neither image, video nor audio is shown as a document tile
        val document = !image && !mediaItem.isVideo && !audio
        // The details row shows only for audio or document tiles; for example, a video gets GONE
        // and an empty title.
        binding.songDetails.visibility = if (!audio && !document) View.GONE else View.VISIBLE
        caption.title =
            if (!audio && !document) "" else mediaItem.nameRaw?.takeIf { it.isNotBlank() } ?: mediaItem.name
        caption.duration = if (audio) mediaItem.duration.getDuration() else null
    }

    fun clearThumbnail(context: Context) {
        // Cancels any pending Glide load into this view so a recycled card does not show a stale
        // image.
        Glide.with(context.applicationContext).clear(binding.thumbnail)
    }

    fun showMediaBadges(sd: Boolean, isNew: Boolean, pinned: Boolean = false) {
        pinBadgeShown = pinned
        // Resets the favorite icon's offset that a previous bind may have left on this recycled
        // view.
        binding.iconFavorite.translationY = 0f
        binding.sdBadge.visibility = if (sd) View.VISIBLE else View.GONE
        binding.newBadge.visibility =
            if (isNew && NewMediaIndicatorPrefs.enabled(binding.root.context)) View.VISIBLE else View.GONE
        updatePriorityBadge()
    }

    fun showSelectionOverlay(show: Boolean) {
        binding.selectionOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showFavoriteIndicator(show: Boolean) {
        favoriteBadgeShown = show
        updatePriorityBadge()
    }

    fun setMediaId(id: String) {
        mediaId = id
    }

    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> = object : ItemDetailsLookup.ItemDetails<String>() {
        // bindingAdapterPosition is NO_POSITION while the holder is not bound.
        override fun getPosition(): Int = bindingAdapterPosition
        // Stays null until setMediaId is called for this bind.
        override fun getSelectionKey(): String? = mediaId
    }

    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        binding.selectionCircle.visibility = if (show) View.VISIBLE else View.GONE
        // The expand button is shown only while the selection circle is shown.
        binding.btnExpandMedia.visibility = if (!show) View.GONE else View.VISIBLE
        binding.sdBadge.translationX = 0f
        binding.selectionCircle.setImageResource(if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked)
        binding.selectionCircle.contentDescription = binding.root.context.getString(R.string.select)
        binding.selectionCircle.isSelected = checked
        updatePriorityBadge()
    }

    fun setOnExpandViewerClick(listener: () -> Unit) {
        binding.btnExpandMedia.setOnClickListener { listener() }
    }

    fun setOnSelectionCircleClick(listener: () -> Unit) {
        binding.selectionCircle.setOnClickListener { listener() }
    }
}
