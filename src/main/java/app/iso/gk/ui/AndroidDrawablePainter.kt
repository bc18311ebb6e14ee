/*
 * Adapts a Drawable to a Compose Painter. The drawable's callback bumps a snapshot counter that
 * onDraw reads, so each invalidation triggers a redraw. Scheduled animation frames run on a
 * main-thread Handler. The drawable is made visible at construction, start and stop act only on
 * Animatable drawables, and close undoes the visibility and the callback.
 */
package app.iso.gk.ui

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import kotlin.math.roundToInt

/**
 * Draws an Android [Drawable] in Compose. Animated drawables redraw through their callback until
 * [close] detaches it.
 */
class AndroidDrawablePainter(private val drawable: Drawable) : Painter() {
    // Read while drawing, so each invalidation of the drawable schedules a redraw.
    private var invalidations by mutableIntStateOf(0)
    private val handler = Handler(Looper.getMainLooper())
    private val callback = object : Drawable.Callback {
        override fun invalidateDrawable(who: Drawable) { invalidations++ }
        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
            // time is an uptimeMillis instant turned into a delay; for example, time 10,050 at
            // uptime 10,000 posts the frame after 50 ms.
            handler.postDelayed(what, time - SystemClock.uptimeMillis())
        }
        override fun unscheduleDrawable(who: Drawable, what: Runnable) { handler.removeCallbacks(what) }
    }

    init {
        drawable.callback = callback
        drawable.setVisible(true, true)
    }

    override val intrinsicSize: Size
        get() = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0)
            Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()) else Size.Unspecified

    override fun applyAlpha(alpha: Float): Boolean {
        // Alpha 0.5 gives 127.5, which rounds to 128; the coerce keeps out-of-range alphas within
        // 0..255.
        drawable.alpha = (alpha * 255).roundToInt().coerceIn(0, 255)
        return true
    }

    override fun DrawScope.onDraw() {
        // Reading the counter here subscribes this draw to it; the value itself is unused.
        @Suppress("UNUSED_EXPRESSION") invalidations
        drawIntoCanvas { canvas ->
            drawable.setBounds(0, 0, size.width.roundToInt(), size.height.roundToInt())
            drawable.draw(canvas.nativeCanvas)
        }
    }

    fun start() { (drawable as? Animatable)?.start() }

    fun stop() { (drawable as? Animatable)?.stop() }

    /** Stops any animation and detaches the callback; the painter draws nothing new afterwards. */
    fun close() {
        stop()
        drawable.setVisible(false, false)
        drawable.callback = null
        // Drops any frame runnables the callback posted but that have not run yet.
        handler.removeCallbacksAndMessages(null)
    }
}
