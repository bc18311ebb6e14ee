package app.obvoto.shared.gestures

import kotlin.ranges.coerceAtMost

/** Default column counts for gallery grids. */
object GalleryColumnDefaults {
    fun portraitOrLandscape(landscape: Boolean): Int = if (landscape) 5 else 3

    /**
     * Missing or non-positive saved counts fall back to 3; larger ones cap at 8, e.g. 12 gives 8.
     */
    fun splitPane(saved: Int?): Int = saved?.takeIf { it > 0 }?.coerceAtMost(8) ?: 3

    /** Covers are capped at 8 columns in landscape and 3 in portrait. */
    fun maximum(cover: Boolean, landscape: Boolean, ordinaryMaximum: Int): Int =
        if (cover) minOf(ordinaryMaximum, if (landscape) 8 else 3) else ordinaryMaximum
}
