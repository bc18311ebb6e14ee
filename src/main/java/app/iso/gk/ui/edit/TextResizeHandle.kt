/*
 * Draws a white circle at the view's bottom-right corner with a black diagonal double-headed
 * arrow, all sized in density-independent units.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Resize affordance drawn at the view's bottom-right corner. */
class TextResizeHandle(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The centre sits 12 dp in from the right and bottom edges, so the 11 dp circle stays 1 dp
        // inside the view.
        val cx = width - 12f * density
        val cy = height - 12f * density
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, 11f * density, paint)
        paint.color = Color.BLACK
        paint.strokeWidth = 1.6f * density
        paint.strokeCap = Paint.Cap.ROUND
        val reach = 4f * density
        canvas.drawLine(cx - reach, cy - reach, cx + reach, cy + reach, paint)
        // Each pair of short lines forms an arrowhead at one end of the diagonal.
        canvas.drawLine(cx - reach, cy - reach, cx - reach, cy, paint)
        canvas.drawLine(cx - reach, cy - reach, cx, cy - reach, paint)
        canvas.drawLine(cx + reach, cy + reach, cx + reach, cy, paint)
        canvas.drawLine(cx + reach, cy + reach, cx, cy + reach, paint)
    }
}
