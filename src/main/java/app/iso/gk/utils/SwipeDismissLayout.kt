package app.iso.gk.utils

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.LinearLayout
import kotlin.math.abs

/** A row that follows a sideways drag and is dismissed when flung or dragged far enough. */
class SwipeDismissLayout(context: Context) : LinearLayout(context) {
    var onSwipeDismiss: (() -> Unit)? = null

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 4
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var tracker: VelocityTracker? = null

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX; downY = event.rawY; dragging = false
                tracker?.recycle(); tracker = VelocityTracker.obtain().apply { addMovement(event) }
            }
            // Only a mostly horizontal drag is taken from the children, so their taps still work.
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(event)
                val dx = event.rawX - downX
                if (abs(dx) > slop && abs(dx) > abs(event.rawY - downY) * 2) dragging = true
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        tracker?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                if (!dragging && abs(dx) > slop) dragging = true
                if (dragging) {
                    translationX = dx
                    alpha = (1f - abs(dx) / width.coerceAtLeast(1)).coerceIn(0.2f, 1f)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val dx = event.rawX - downX
                val velocity = tracker?.run { computeCurrentVelocity(1000); xVelocity } ?: 0f
                tracker?.recycle(); tracker = null
                val dismiss = dragging && event.actionMasked == MotionEvent.ACTION_UP &&
                    (abs(dx) > width / 3f || (abs(velocity) > minFling && velocity * dx > 0))
                dragging = false
                if (dismiss) {
                    val direction = if (dx < 0) -1 else 1
                    animate().translationX(direction * width.toFloat()).alpha(0f).setDuration(150)
                        .withEndAction { onSwipeDismiss?.invoke() }.start()
                } else {
                    animate().translationX(0f).alpha(1f).setDuration(150).start()
                }
            }
        }
        return true
    }
}
