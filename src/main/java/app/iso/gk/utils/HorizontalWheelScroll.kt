package app.iso.gk.utils

import android.view.InputDevice
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Driving a horizontal `RecyclerView` with a mouse scroll wheel. The wheel reports vertical
 * scroll (`AXIS_VSCROLL`); on a horizontal strip that should move the content sideways, so the
 * wheel's vertical motion is redirected into horizontal scrolling. A device that reports a real
 * horizontal axis scrolls in that direction instead.
 */
object HorizontalWheelScroll {

    /** Pixels to scroll for [event] at screen [density], or null if it isn't a usable wheel tick. */
    fun delta(event: MotionEvent, density: Float): Int? {
        if (event.action != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            return null
        }
        val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        // AXIS_VSCROLL is negative when the wheel turns down, so negating it scrolls right. A real
        // horizontal axis wins only when strictly larger, so ties go to the wheel.
        val amount = if (abs(horizontal) > abs(vertical)) horizontal else -vertical
        if (amount == 0f) return null
        // One tick (1.0) at density 2.0 moves 128 px. The result truncates toward zero, so a tiny
        // fractional value yields 0 rather than null.
        return (amount * 64f * density).toInt()
    }

    /** Scroll [list] horizontally from mouse wheel input. */
    fun bind(list: RecyclerView) {
        list.setOnGenericMotionListener { _, event ->
            val dx = delta(event, list.resources.displayMetrics.density)
            if (dx != null) list.scrollBy(dx, 0)
            // Only events that produced a delta are consumed; everything else passes on to other
            // handlers.
            dx != null
        }
    }
}
