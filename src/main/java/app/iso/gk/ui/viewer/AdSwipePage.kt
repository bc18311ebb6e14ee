package app.iso.gk.ui.viewer

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Wraps a page and turns a clearly horizontal single-pointer swipe into a
 * navigate call: 1 for a swipe to the left, -1 for a swipe to the right.
 * Touches that are not such a swipe stay with the children.
 */
class AdSwipePage(
    context: Context,
    private val navigate: (Int) -> Unit
) : FrameLayout(context) {
    private var downX = 0f
    private var downY = 0f
    private var swiping = false
    /**
     * This is twice the system touch slop, so a short horizontal drift still reaches the children.
     * For example, a slop of 8px needs more than 16px of horizontal travel.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop * 2

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                swiping = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (
                    event.pointerCount == 1 &&
                    abs(event.x - downX) > slop &&
                    abs(event.x - downX) > abs(event.y - downY)
                ) swiping = true
            }
        }
        // Returning true diverts the rest of the gesture to onTouchEvent, and the child receives
        // ACTION_CANCEL.
        return swiping
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The check is repeated here because a gesture that no child consumed arrives directly,
        // with no further intercept calls.
        if (
            event.actionMasked == MotionEvent.ACTION_MOVE &&
            event.pointerCount == 1 &&
            abs(event.x - downX) > slop &&
            abs(event.x - downX) > abs(event.y - downY)
        ) swiping = true

        if (event.actionMasked == MotionEvent.ACTION_UP && swiping) {
            swiping = false
            // Direction is taken from where the finger lifted relative to the down point. Ending
            // to the left gives 1.
            navigate(if (event.x < downX) 1 else -1)
        }
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) swiping = false
        // Always consuming keeps the gesture here, so ACTION_UP is delivered.
        return true
    }
}
