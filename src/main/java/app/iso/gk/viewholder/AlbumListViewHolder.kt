/*
 * Binds one Album to a list row card: the first media item as a cover thumbnail with a play mark
 * for video, a title, path and detail summary, selection state and optional track buttons. bind
 * stores the album key as the row tag and as the key that getItemDetailsLookup hands to the
 * RecyclerView selection library, so a row has no key until its first bind. coverKey records which
 * cover was last requested, letting a rebind of the same cover skip reloading; clearThumbnail
 * resets it. Badge and selection-circle calls go to an AlbumItemControls built on first use.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumListBinding
import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumItemControls
import app.iso.gk.utils.AlbumTileContent
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.getSize
import app.iso.gk.utils.setMediaThumbnail
import app.obvoto.shared.controls.AlbumStorageLocation
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlbumListViewHolder(
    private val binding: CardAlbumListBinding
) : RecyclerView.ViewHolder(binding.root) {
    private val actions = SharedAlbumActions(binding)
    /**
     * actions is passed into the summary, so it must be created first.
     */
    private val summary = SharedAlbumListSummary(binding, actions)

    fun setStorageBadgeOffset(pixels: Int) {
        controls.setStorageBadgeOffset(pixels)
    }

    val albumPlayButton: ImageButton
        get() = binding.musicAlbumPlay

    private val playIndicator = SharedPlayIndicator(binding.play)
    private val controls by lazy {
        AlbumItemControls(
            binding.selectionCircle,
            binding.btnExpandMedia,
            binding.favoriteBadge,
            binding.pinBadge,
            binding.sdBadge,
            binding.newBadge
        )
    }

    private var albumKey: String? = null
    /**
     * Null means no cover is recorded; bind compares it with the next cover's key to decide
     * whether to reload.
     */
    private var coverKey: AlbumTileContent.Cover? = null

    fun bind(album: Album, selected: Boolean) {
        albumKey = MediaSortUtil.getAlbumKey(album)
        itemView.tag = albumKey

        // An album with no media items has no cover, so the thumbnail is cleared and the play mark
        // hidden.
        val cover = album.mediaItems.firstOrNull()
        val coverUri = cover?.uri
        if (coverUri == null) {
            coverKey = null
            // Clearing cancels any pending Glide load so a late result for an earlier album cannot
            // land in this recycled row.
            Glide.with(binding.root).clear(binding.thumbnail)
            binding.thumbnail.setImageDrawable(null)
        } else {
            val nextKey = AlbumTileContent.cover(cover)
            // The target is used only to read the request Glide has attached to the thumbnail
            // view.
            val target = binding.thumbnail.let { DrawableImageViewTarget(it) }
            // Same cover: non-visual items are kept as is, others only while their request is loaded or loading.
            val hasReadyImage = coverKey == nextKey && (
                    cover.isPdf ||
                    cover.isAudio || target.request?.let { request ->
                request.isComplete || request.isRunning
            } == true)
            // For example, rebinding the same photo cover after a badge change keeps the image if
            // its request is complete or running, but reloads it once clearThumbnail has cleared
            // it.
            if (!hasReadyImage) {
                binding.thumbnail.setMediaThumbnail(cover)
                coverKey = nextKey
            }
        }
        playIndicator.visible = cover != null && cover.isVideo

        summary.title = album.name
        // Falls back from the album path to the cover's folder path, then its folder name, then
        // the literal "Unknown".
        summary.path = album.folderPath ?: cover?.folderPath ?: cover?.folderName ?: "Unknown"
        summary.detail = buildDetails(album)
        summary.photos = album.photoCount
        summary.videos = album.videoCount

        showSelectionOverlay(selected)
    }

    fun bindTrackActions(
        album: Album,
        pinned: Boolean,
        favorite: Boolean,
        pin: (() -> Unit)?,
        heart: (() -> Unit)?,
        more: (() -> Unit)?
    ) {
        // Track mode depends only on pin; heart and more are called with ?. so a null one leaves
        // its visible button inert.
        val enabled = pin != null
        // Assigning the params back makes the view lay out again at the new height.
        itemView.layoutParams = itemView.layoutParams.also { params ->
            params.height = dp(if (enabled) 144 else 96)
        }
        summary.trackActions = enabled
        listOf(binding.musicTrackPin, binding.musicTrackFavorite, binding.musicTrackMore)
            .forEach { it.visibility = if (enabled) View.VISIBLE else View.GONE }

        binding.musicTrackPin.apply {
            isSelected = pinned
            contentDescription = (if (pinned) "Unpin" else "Pin") + " " + album.name
            setOnClickListener { pin?.invoke() }
        }
        binding.musicTrackFavorite.apply {
            isSelected = favorite
            // A favorite is tinted with the favorite colour; otherwise the icon follows the name
            // text colour.
            imageTintList = ColorStateList.valueOf(
                if (favorite) ContextCompat.getColor(
                    context,
                    R.color.favorite_active
                )
                else binding.txtName.currentTextColor
            )
            contentDescription = (if (favorite) "Unfavorite" else "Favorite") + " " + album.name
            setOnClickListener { heart?.invoke() }
        }
        binding.musicTrackMore.apply {
            contentDescription = "Settings for " + album.name
            setOnClickListener { more?.invoke() }
        }
        actions.update(enabled)
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero: 96 at density 1.5 gives 144 px, 144 at 2.0 gives 288 px.
        return (value * itemView.resources.displayMetrics.density).toInt()
    }

    fun clearThumbnail(context: Context) {
        // Resetting the key makes the next bind reload the cover even if it is unchanged.
        coverKey = null
        Glide.with(context.applicationContext).clear(binding.thumbnail)
        playIndicator.visible = false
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
        summary.selected = show
        // Selection is shown through the row state; the overlay stays hidden.
        binding.selectionOverlay.visibility = View.GONE
    }

    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        controls.showSelectionCircle(show, checked)
    }

    fun setOnSelectionCircleClick(listener: () -> Unit) {
        controls.setOnSelectionCircleClick(listener)
    }

    fun setOnExpandViewerClick(listener: () -> Unit) {
        controls.setOnExpandViewerClick(listener)
    }

    /**
     * Size and date are added only when positive, so an album with 12 items and neither gives "12
     * items".
     */
    private fun buildDetails(album: Album): String {
        val parts = mutableListOf<String>()
        parts.add("${album.mediaCount} items")

        if (album.totalSize > 0) {
            parts.add(album.totalSize.getSize(binding.root.context))
        }

        if (album.latestDateAdded > 0) {
            parts.add(formatDate(album.latestDateAdded))
        }

        return parts.joinToString(" - ")
    }

    private fun formatDate(seconds: Long): String {
        // Built on each call with the default locale, so month names follow the device language.
        val formatter = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        // The stored date is in seconds; Date expects milliseconds.
        return formatter.format(Date(seconds * 1000))
    }

    fun getItemDetailsLookup(): ItemDetailsLookup.ItemDetails<String> {
        return object : ItemDetailsLookup.ItemDetails<String>() {
            /**
             * Can be RecyclerView.NO_POSITION while the row is not bound to an adapter position.
             */
            override fun getPosition(): Int = bindingAdapterPosition

            override fun getSelectionKey(): String? {
                // Null until bind has run for this row.
                return albumKey
            }
        }
    }
}
