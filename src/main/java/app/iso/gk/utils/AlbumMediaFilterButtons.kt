package app.iso.gk.utils

import android.view.View

/** Renders the selected state and dimming of the Photos and Videos filter buttons. */
object AlbumMediaFilterButtons {
    // Type 0 shows all media, 1 photos only, 3 videos only.
    fun renderButtons(photos: View, videos: View, type: Int) {
        photos.isSelected = type == 1
        videos.isSelected = type == 3
        // The button for the other type dims to 45%; with type 0 neither is dimmed nor selected.
        photos.alpha = if (type == 0 || type == 1) 1f else 0.45f
        videos.alpha = if (type == 0 || type == 3) 1f else 0.45f
    }
}
