/*
 * Frame layout that intercepts every touch event, so touches go to the layout itself and not to
 * its children.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class FoldersHeadingLayout(context: Context) : FrameLayout(context) {
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true
}
