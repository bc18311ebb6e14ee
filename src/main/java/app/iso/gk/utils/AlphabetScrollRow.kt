package app.iso.gk.utils

import android.content.Context
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * Horizontal row that also scrolls sideways with a mouse wheel.
 */
internal class AlphabetScrollRow(context: Context) : HorizontalScrollView(context) {
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Map pointer wheel scrolling to horizontal travel; the horizontal axis wins
        // when it is the larger one.
        if (event.action == MotionEvent.ACTION_SCROLL &&
            event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)
        ) {
            val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
            val horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
            // Vertical is negated, so wheel down (negative VSCROLL) moves right.
            val delta = if (kotlin.math.abs(horizontal) > kotlin.math.abs(vertical))
                horizontal else -vertical
            if (delta != 0f) {
                // 64dp per scroll unit.
                scrollBy((64f * delta * resources.displayMetrics.density).toInt(), 0)
                // Consumed so the parent does not scroll vertically as well.
                return true
            }
        }
        return super.onGenericMotionEvent(event)
    }
}
