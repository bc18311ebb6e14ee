/*
 * Binds one video tile in a RecyclerView: a thumbnail loaded through setMediaThumbnail, a duration
 * caption with a play indicator, status badges and selection controls. The favorite and pin flags
 * are kept as fields, so each call that changes badges redraws both through SharedStatusBadges at
 * once. setMediaId must be called before selection uses getItemDetailsLookup, which reports the
 * adapter position and that id as the key.
 */
package app.iso.gk.viewholder

import android.content.Context
import androidx.core.view.isVisible
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.R
import app.iso.gk.databinding.CardVideoBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.NewMediaIndicatorPrefs
import app.iso.gk.utils.SharedStatusBadges
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.setMediaThumbnail

import com.bumptech.glide.Glide

class VideoViewHolder(
    val binding: CardVideoBinding,
) : RecyclerView.ViewHolder(binding.root) {

    private val caption = SharedVideoCaption(binding)
    private val playIndicator = SharedPlayIndicator(binding.play)
    private val content = SharedMediaTileContent(
        binding.root, binding.thumbnail, caption.view, playIndicator.view,
    )
    /**
     * Created on first use, so the badge views are wrapped only once a badge or selection method
     * runs.
     */
    private val selectionBadges: SharedStatusBadges by lazy {
        SharedStatusBadges(binding.selectionCircle, binding.iconFavorite, binding.pinBadge, binding.sdBadge)
    }
    /**
     * Stays null until setMediaId is called, and the selection key is null until then.
     */
    private var mediaId: String? = null
    private var favoriteBadgeShown = false
    private var pinBadgeShown = false

    private fun updatePriorityBadge() {
        selectionBadges.show(favoriteBadgeShown, pinBadgeShown)
    }

    fun setThumbnail(mediaItem: MediaItemObj) {
        binding.thumbnail.setMediaThumbnail(mediaItem)
    }

    fun clearThumbnail(context: Context) {
        // Clears through the application context, so the clear does not depend on the lifecycle of
        // the context passed in.
        Glide.with(context.applicationContext).clear(binding.thumbnail)
    }

    fun setDuration(videoDuration: Long) {
        playIndicator.visible = true
        caption.duration = videoDuration.getDuration()
    }

    fun showMediaBadges(sd: Boolean, isNew: Boolean, pinned: Boolean = false) {
        pinBadgeShown = pinned
        // Holders are reused, so the favorite icon offset is reset here instead of being kept from
        // an earlier item.
        binding.iconFavorite.translationY = 0f
        binding.sdBadge.isVisible = sd
        // The new badge needs both isNew and the NewMediaIndicatorPrefs setting, and it stays
        // hidden if either is false.
        binding.newBadge.isVisible = isNew && binding.root.context.let { NewMediaIndicatorPrefs.enabled(it) }
        updatePriorityBadge()
    }

    fun showSelectionOverlay(show: Boolean) {
        binding.selectionOverlay.isVisible = show
    }

    fun showFavoriteIndicator(show: Boolean) {
        favoriteBadgeShown = show
        updatePriorityBadge()
    }

    fun setMediaId(id: String) {
        mediaId = id
    }

    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> =
        object : ItemDetailsLookup.ItemDetails<String>() {
            // Read each time it is asked for, so it follows the current position, or NO_POSITION
            // when the holder is not bound to an adapter.
            override fun getPosition(): Int = bindingAdapterPosition

            override fun getSelectionKey(): String? = mediaId
        }

    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        binding.selectionCircle.isVisible = show
        binding.btnExpandMedia.isVisible = show
        binding.sdBadge.translationX = 0f
        binding.selectionCircle.setImageResource(
            if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked
        )
        binding.selectionCircle.contentDescription =
            binding.root.context.getString(R.string.select)
        binding.selectionCircle.isSelected = checked
        // The selection circle is one of the views passed to SharedStatusBadges, so the badges are
        // redrawn after it changes.
        updatePriorityBadge()
    }

    fun setOnExpandViewerClick(listener: () -> Unit) {
        binding.btnExpandMedia.setOnClickListener { listener() }
    }

    fun setOnSelectionCircleClick(listener: () -> Unit) {
        binding.selectionCircle.setOnClickListener { listener() }
    }

}
