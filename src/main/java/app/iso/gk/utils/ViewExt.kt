package app.iso.gk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

// Converts a view into a bitmap by drawing it onto a canvas
val View.bitmap: Bitmap
    get() {
        // Width and height must be positive, so the view must already be laid out, or createBitmap
        // throws.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(canvas)
        return bitmap
    }

// Smoothly animates a view's fade transition between 0% and 100% alpha
fun View.showViewAnim(show: Boolean = true, duration: Long = 100L) {
    val targetAlpha = if (show) 1f else 0f
    // Only alpha changes; a faded-out view keeps its layout space.
    animate()
        .setDuration(duration)
        .alpha(targetAlpha)
        .start()
}
