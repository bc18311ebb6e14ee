/*
 * Draws a translucent white rectangle inset from the bounds, with solid dots at three of its
 * corners; alpha and colour filters set by callers are ignored.
 */
package app.iso.gk.ui.edit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Selection outline with corner dots, inset from the drawable's bounds. */
class TextSelectionOutline(private val density: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        // The 12 dp inset applies on every side, so the outline is 24 dp narrower and shorter than
        // the bounds.
        val inset = 12f * density
        val left = bounds.left + inset
        val top = bounds.top + inset
        val right = bounds.right - inset
        val bottom = bounds.bottom - inset
        paint.color = Color.WHITE
        paint.alpha = 190
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        canvas.drawRect(left, top, right, bottom, paint)

        // Restores full opacity because the stroke pass left the shared paint at alpha 190.
        paint.alpha = 255
        paint.style = Paint.Style.FILL
        canvas.drawCircle(left, top, 3f * density, paint)
        canvas.drawCircle(right, top, 3f * density, paint)
        canvas.drawCircle(left, bottom, 3f * density, paint)
    }

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
