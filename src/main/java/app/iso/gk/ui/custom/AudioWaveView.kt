/*
 * Draws a waveform of vertical lines, one per sample, centred on the view's horizontal midline. At
 * construction it fills the samples with 200 to 400 random values.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.iso.gk.R
import com.google.android.material.color.MaterialColors
import kotlin.random.Random

class AudioWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    var samples : ShortArray = ShortArray(0)

    private val paint: Paint = Paint().apply {
        color = MaterialColors.getColor(this@AudioWaveView, R.attr.colorOnSurface)
        strokeWidth = 2f
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // With no samples nothing is drawn, which also avoids dividing by zero in stepX.
        if (samples.isEmpty()) return


        val midY = height / 2f
        val width = width.toFloat()
        val lineCount = samples.size
        val stepX = width / lineCount

        for (i in samples.indices) {
            val x = i * stepX
            // Divides by 32768 so the largest sample reaches about half the height. For example,
            // 16384 on a 100px-tall view (midY 50) draws 25px above and 25px below the midline.
            val lineHeight = (samples[i] / 32768f) * midY
            canvas.drawLine(x, midY - lineHeight, x, midY + lineHeight, paint)
        }
    }

    init {
        val pointCount = Random.nextInt(200, 401) // количество точек от 200 до 400
        val maxAmplitude = Short.MAX_VALUE

        // The upper bound of nextInt is exclusive, so values run from -32767 to 32766.
        samples = ShortArray(pointCount) { Random.nextInt(-maxAmplitude.toInt(), maxAmplitude.toInt()).toShort() }
        invalidate()
    }
}
