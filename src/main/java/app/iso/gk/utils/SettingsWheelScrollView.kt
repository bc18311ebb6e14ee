/*
 * Extends ScrollView so that each generic motion event goes first to scrollVerticalWheel, and
 * ScrollView's own handling runs only when that returns false.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/** ScrollView that also scrolls vertically on mouse-wheel motion events. */
internal class SettingsWheelScrollView(
    context: Context, attrs: AttributeSet?
) : ScrollView(context, attrs) {
    constructor(context: Context) : this(context, null)

    /**
     * The || short-circuits, so super never receives an event that scrollVerticalWheel has already
     * handled.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        scrollVerticalWheel(event) || super.onGenericMotionEvent(event)
}
