/*
 * Hosts the browse view in a FrameLayout that routes vertical mouse-wheel motion to the current
 * collection and swallows touches while interaction is disabled.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import app.iso.gk.utils.verticalWheelDelta

class SharedAndroidBrowseHost(
    context: Context,
    private val collection: () -> SharedAndroidBrowseCollection?,
    private val interactionEnabled: () -> Boolean = { true }
) : FrameLayout(context) {
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val delta = verticalWheelDelta(event)
        // Wheel events are consumed only when a collection exists and reports that it scrolled;
        // otherwise default dispatch runs.
        if (delta != 0 && collection()?.scrollByWheel(delta) == true) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        if (interactionEnabled()) super.dispatchTouchEvent(event) else true
}
