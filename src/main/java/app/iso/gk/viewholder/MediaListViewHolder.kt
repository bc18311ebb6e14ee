/*
 * Binds one row of a media list: thumbnail, a play marker for videos, title, folder path and a
 * date/size/duration line, plus the selection overlay, selection circle and status badges.
 * Favorite and pinned flags are kept as fields and sent together to SharedStatusBadges after each
 * change. That lets showFavoriteIndicator, showMediaBadges and showSelectionCircle each update one
 * part without dropping the others. The media id stored at bind time becomes the selection key for
 * RecyclerView selection tracking.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.View
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardMediaListBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.NewMediaIndicatorPrefs
import app.iso.gk.utils.SharedStatusBadges
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.getSize
import app.iso.gk.utils.setMediaThumbnail
import com.bumptech.glide.Glide

class MediaListViewHolder(val binding: CardMediaListBinding) : RecyclerView.ViewHolder(binding.root) {
    private val summary = SharedMediaListSummary(binding)
    private val playIndicator = SharedPlayIndicator(binding.play)
    private val selectionBadges by lazy {
        SharedStatusBadges(
            binding.selectionCircle,
            binding.iconFavorite,
            binding.pinBadge,
            binding.sdBadge
        )
    }

    private var mediaId: String? = null
    private var favoriteBadgeShown = false
    private var pinBadgeShown = false
    /**
     * Sends both stored flags every time, so the badge helper always gets the full state rather
     * than only the flag that changed.
     */
    private fun updatePriorityBadge() = selectionBadges.show(favoriteBadgeShown, pinBadgeShown)

    fun bind(
        mediaItem: MediaItemObj,
        selected: Boolean,
        favorite: Boolean,
    ) {
        // Stored as a string so getItemDetailsLookup can return it as the selection key; it stays
        // null until the first bind.
        mediaId = mediaItem.id.toString()

        binding.thumbnail.setMediaThumbnail(mediaItem)

        playIndicator.visible = mediaItem.isVideo
        favoriteBadgeShown = favorite
        updatePriorityBadge()
        // The title prefers nameRaw over name; the path falls back from folderPath to folderName
        // to the literal Unknown.
        summary.title = mediaItem.nameRaw ?: mediaItem.name
        summary.path = mediaItem.folderPath ?: mediaItem.folderName ?: "Unknown"
        summary.detail = buildDetails(mediaItem)

        showSelectionOverlay(selected)
    }

    fun showFavoriteIndicator(show: Boolean) {
        favoriteBadgeShown = show
        updatePriorityBadge()
    }

    fun clearThumbnail(context: Context) {
        Glide.with(context.applicationContext).clear(binding.thumbnail)
    }

    fun showMediaBadges(sd: Boolean, isNew: Boolean, pinned: Boolean = false) {
        pinBadgeShown = pinned
        updatePriorityBadge()
        binding.iconFavorite.translationY = 0f
        binding.sdBadge.visibility = if (sd) View.VISIBLE else View.GONE
        binding.newBadge.visibility =
            if (isNew && NewMediaIndicatorPrefs.enabled(binding.root.context)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        updatePriorityBadge()
    }

    fun showSelectionOverlay(show: Boolean) {
        binding.selectionOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun buildDetails(mediaItem: MediaItemObj): String {
        // The date always comes first. Size is added only when positive, and duration only for
        // video or audio with a positive duration. For example, a 0-byte video with duration 5000
        // gives the date followed by the formatted duration, joined by " - ".
        val parts = mutableListOf(mediaItem.dayMonthYear)
        if (mediaItem.size > 0) parts += mediaItem.size.getSize(binding.root.context)
        if (mediaItem.isVideo || mediaItem.isAudio) {
            if (mediaItem.duration > 0) {
                parts += mediaItem.duration.getDuration()
            }
        }
        return parts.joinToString(" - ")
    }

    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> {
        return object : ItemDetailsLookup.ItemDetails<String>() {
            /**
             * bindingAdapterPosition can be RecyclerView.NO_POSITION while the holder is detached
             * or an adapter update is pending.
             */
            override fun getPosition(): Int = bindingAdapterPosition
            /**
             * Null if bind has not run yet, so the row then has no selection key.
             */
            override fun getSelectionKey(): String? = mediaId
        }
    }

    /**
     * The expand button shares the circle's visibility, so it only appears while the circle does.
     */
    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        binding.selectionCircle.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnExpandMedia.visibility = if (show) View.VISIBLE else View.GONE
        binding.sdBadge.translationX = 0f
        binding.selectionCircle.setImageResource(
            if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked
        )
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
