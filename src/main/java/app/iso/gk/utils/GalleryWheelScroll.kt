/*
 * Converts a pointer wheel event into a vertical pixel scroll distance and applies it to a View
 * when the View can scroll that way; other events yield zero.
 */
package app.iso.gk.utils

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.roundToInt

fun View.verticalWheelDelta(event: MotionEvent): Int {
    // Ignore non-wheel events and wheel events with Shift or Ctrl held.
    if (event.actionMasked != MotionEvent.ACTION_SCROLL ||
        !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) ||
        event.metaState and (KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON) != 0
    ) return 0

    val verticalAxis = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
    val horizontalAxis = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
    // The larger axis wins; vertical is negated so a positive AXIS_VSCROLL gives a negative,
    // upward delta.
    val wheelAmount = if (abs(verticalAxis) >= abs(horizontalAxis)) -verticalAxis else horizontalAxis
    if (wheelAmount == 0f) return 0

    // Fall back to a density-based step when the platform reports no scroll factor.
    val verticalFactor = ViewConfiguration.get(context)
        .scaledVerticalScrollFactor
        .takeIf { it > 0f }
        ?: (resources.displayMetrics.density * 64f)
    val amount = (wheelAmount * verticalFactor).roundToInt()
    // Movements that round to zero still move one pixel in their sign. Example: 0.005 × 64 = 0.32
    // rounds to 0, giving 1.
    return amount.takeIf { it != 0 } ?: if (wheelAmount > 0f) 1 else -1
}

fun View.scrollVerticalWheel(event: MotionEvent): Boolean {
    // True only when a nonzero delta reached scrollBy, so callers can consume the event; a zero
    // delta returns false before direction is checked.
    val delta = verticalWheelDelta(event)
    val direction = if (delta > 0) 1 else -1
    return delta != 0 &&
            canScrollVertically(direction) &&
            scrollBy(0, delta).let { true }
}
