package app.iso.gk.viewholder

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/** Container that takes no touch events, so none reach the composed content. */
internal class SharedMediaTileHost(context: Context) : FrameLayout(context) {
    /**
     * Returning false leaves every touch unhandled here, including the composed content's.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}
