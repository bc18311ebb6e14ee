/*
 * Drives the overlay controls of one album item view: the selection circle and expand button, the
 * favorite and pin badges, a storage badge and a new-media badge. The favorite, pinned and storage
 * setters cache the last value shown and return early when it is unchanged, so rebinding a
 * recycled view skips redundant view updates. The storage badge takes its icon, tint, background
 * and padding from the storage kind, and tapping it opens a dialog showing the path.
 */
package app.iso.gk.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.isVisible
import app.iso.gk.R
import app.obvoto.shared.controls.AlbumStorageKind
import app.obvoto.shared.controls.AlbumStorageLocation
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.roundToInt

class AlbumItemControls(
    private val circle: ImageView,
    private val expand: View,
    private val favoriteBadge: View,
    private val pinBadge: View,
    private val sdBadge: ImageView,
    private val newBadge: View,
) {
    private val badges = AlbumBadgeRow(
        circle.context, listOf(circle, favoriteBadge, pinBadge, sdBadge))
    /**
     * Last location shown. Because this starts as null, a first call with a null location returns
     * early and leaves sdBadge as the layout set it.
     */
    private var storage: AlbumStorageLocation? = null
    private var favorite = false
    private var pinned = false

    fun setStorageBadgeOffset(pixels: Int) { badges.storageOffset = pixels }

    fun showFavorite(favorite: Boolean) {
        if (this.favorite == favorite) return
        this.favorite = favorite
        updatePriorityBadge()
    }

    fun showPinned(pinned: Boolean) {
        if (this.pinned == pinned) return
        this.pinned = pinned
        updatePriorityBadge()
    }

    /**
     * Favorite wins the shared slot: when both favorite and pinned are true, only the favorite
     * badge shows.
     */
    private fun updatePriorityBadge() {
        favoriteBadge.isVisible = favorite
        pinBadge.isVisible = pinned && !favorite
    }

    fun showMediaBadges(location: AlbumStorageLocation?, isNew: Boolean) {
        // Runs before the early return, so a change in NewMediaIndicatorPrefs shows on the next
        // bind even when the location is unchanged.
        newBadge.isVisible = isNew && NewMediaIndicatorPrefs.enabled(newBadge.context)
        if (storage == location) return
        storage = location
        if (location == null) {
            sdBadge.isVisible = false
            sdBadge.setOnClickListener(null)
            TooltipCompat.setTooltipText(sdBadge, null)
            return
        }
        val obvoTo = location.kind == AlbumStorageKind.OBVOTO
        // SD cards and drives both count as external, so they get the SD icon and a per-volume
        // tint.
        val external = location.kind == AlbumStorageKind.SD_CARD || location.kind == AlbumStorageKind.DRIVE
        val icon = when {
            location.kind == AlbumStorageKind.CLOUD -> R.drawable.ic_sync_cloud
            obvoTo -> R.drawable.album_obvoto_brand
            external -> R.drawable.ic_sd_storage
            else -> R.drawable.ic_files_classic_folder
        }
        // External volumes use the color ExternalStorageColors gives for the path's volume,
        // falling back to white. Every other kind is white.
        val background = if (external) {
            ExternalStorageColors.color(sdBadge.context,
                ExternalStorageColors.volume(location.path)) ?: Color.WHITE
        } else {
            Color.WHITE
        }
        sdBadge.setImageResource(icon)
        // Every icon except the brand logo is tinted.
        sdBadge.imageTintList = if (!obvoTo) ColorStateList.valueOf(background) else null
        sdBadge.setBackgroundResource(
            if (obvoTo) 0 else R.drawable.shape_circular_transparent)
        // Adds 2 dp of padding around non-brand icons, for example 4 px at density 2.0. The brand
        // logo fills the badge with no background or padding.
        val padding = if (obvoTo) {
            0
        } else {
            (2 * sdBadge.resources.displayMetrics.density).roundToInt()
        }
        sdBadge.setPadding(padding, padding, padding, padding)
        sdBadge.scaleType = ImageView.ScaleType.FIT_CENTER
        sdBadge.contentDescription = location.kind.label
        TooltipCompat.setTooltipText(sdBadge, location.path)
        // The listener captures this location. It is replaced whenever the location changes and
        // cleared when the location becomes null.
        sdBadge.setOnClickListener {
            val context = it.context
            // 24 dp of horizontal padding, half of that on top and none at the bottom.
            val padding = (24 * context.resources.displayMetrics.density).roundToInt()
            MaterialAlertDialogBuilder(context)
                .setTitle("Storage location")
                .setView(TextView(context).apply {
                    text = location.path
                    textSize = 16f
                    gravity = Gravity.START
                    setTextIsSelectable(true)
                    setPadding(padding, padding / 2, padding, 0)
                })
                .setPositiveButton("Close", null)
                .show()
        }
        sdBadge.isVisible = true
    }

    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        // The image is reset only when visibility or checked state changes. The expand view always
        // follows the circle's visibility.
        if (circle.visibility != visibility || circle.isSelected != checked) {
            circle.visibility = visibility
            circle.isSelected = checked
            circle.setImageResource(if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked)
        }
        expand.visibility = visibility
    }

    fun setOnSelectionCircleClick(listener: () -> Unit) = circle.setOnClickListener { listener() }

    fun setOnExpandViewerClick(listener: () -> Unit) = expand.setOnClickListener { listener() }
}
