/*
 * Scrolls the viewer's thumbnail strip with a mouse wheel or touchpad when the pointer is over the
 * strip or an optional header view. handle returns true only when it used the event, so callers
 * can pass other events on.
 */
package app.iso.gk.utils

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

import app.iso.gk.ui.viewer.SharedViewerThumbnailStrip

import kotlin.math.abs

object ThumbnailWheelScroll {

    fun handle(
        event: MotionEvent,
        list: SharedViewerThumbnailStrip,
        header: View? = null
    ): Boolean {
        if (
            event.action != MotionEvent.ACTION_SCROLL ||
            !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) ||
            !list.isShown
        ) {
            return false
        }

        if (!isEventOver(event, list) && !(header != null && isEventOver(event, header))) {
            return false
        }

        val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        // The larger axis wins. Vertical is negated so a wheel turned down, which gives a negative
        // VSCROLL, scrolls forward: vertical -1 with horizontal 0.2 gives rawDelta 1.
        val rawDelta = if (abs(vertical) >= abs(horizontal)) -vertical else horizontal
        // Each unit of delta becomes 64 dp. At density 2.0, a delta of 1 scrolls 128 pixels,
        // truncated toward zero.
        list.scrollByWheel((rawDelta * 64f * list.resources.displayMetrics.density).toInt())
        return true
    }

    /**
     * Compares the event's x and y against the view's position in the window, so it treats them as
     * window coordinates.
     */
    private fun isEventOver(event: MotionEvent, view: View): Boolean {
        if (!view.isShown) return false

        val location = IntArray(2)
        view.getLocationInWindow(location)
        return event.x >= location[0] &&
            event.x < location[0] + view.width &&
            event.y >= location[1] &&
            event.y < location[1] + view.height
    }
}
