/*
 * Turns a view's touch stream into single, double or triple tap callbacks through
 * ViewerTapSequence. The tap rules use the platform touch slop, double-tap slop and double-tap
 * timeout. Each up either fires triple at once on the third tap or schedules finish after the
 * double-tap timeout. A new down removes the pending finish, so single or double fires only when
 * no further tap follows in time.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class ViewerTripleTap(
    private val view: View,
    private val single: () -> Unit,
    private val double: () -> Unit = single,
    private val triple: () -> Unit
) {
    private val configuration = ViewConfiguration.get(view.context)
    private val sequence = ViewerTapSequence(
        configuration.scaledTouchSlop.toFloat(),
        configuration.scaledDoubleTapSlop.toFloat(),
        ViewConfiguration.getDoubleTapTimeout().toLong()
    )
    /**
     * A count of 0 or 3 calls nothing; 0 happens when the run was cancelled before the timeout ran
     * out.
     */
    private val finish = Runnable {
        when (sequence.finish()) {
            1 -> single()
            2 -> double()
        }
    }

    fun cancel() {
        view.removeCallbacks(finish)
        sequence.cancel()
    }

    fun onTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Removing the pending finish keeps the earlier taps counted toward a double or
                // triple instead of firing single early.
                view.removeCallbacks(finish)
                sequence.down(event.rawX, event.rawY, event.eventTime)
            }

            MotionEvent.ACTION_MOVE -> sequence.move(event.rawX, event.rawY)
            MotionEvent.ACTION_UP ->
                if (
                    sequence.up(
                        event.rawX,
                        event.rawY,
                        event.eventTime,
                        event.eventTime - event.downTime,
                        ViewConfiguration.getLongPressTimeout().toLong()
                    )
                ) triple()
                else view.postDelayed(finish, ViewConfiguration.getDoubleTapTimeout().toLong())

            // A second finger or a cancelled gesture drops the whole run and any scheduled
            // callback.
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN -> cancel()
        }
    }
}
