/*
 * Horizontal strip that turns generic motion events into sideways scrolling. When
 * HorizontalWheelScroll.delta returns a distance for the event and the screen density, the view
 * scrolls by it and consumes the event. Otherwise normal dispatch runs.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/** Horizontal strip that scrolls sideways by the wheel delta from HorizontalWheelScroll. */
class SelectionActionScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        HorizontalWheelScroll.delta(
            event,
            resources.displayMetrics.density
        )?.let { distance ->
            scrollBy(distance, 0)
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }
}
