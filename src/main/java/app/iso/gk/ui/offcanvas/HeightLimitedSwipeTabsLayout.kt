/*
 * Measures the swipe tabs with an AT_MOST height bounded by both the parent's limit and 88% of the
 * screen height.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View.MeasureSpec
import app.iso.gk.ui.custom.SwipeTabsLayout

/** Caps Settings content height at 88% of the screen height. */
private class HeightLimitedSwipeTabsLayout(context: Context) : SwipeTabsLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = (resources.displayMetrics.heightPixels * 0.88f).toInt()

        // Example on a 2000 px screen: maxHeight is 1760, an UNSPECIFIED parent gives AT_MOST
        // 1760, and EXACTLY 1500 gives AT_MOST 1500.
        val cappedHeightSpec = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> {
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            }

            else -> {
                val parentLimit = MeasureSpec.getSize(heightMeasureSpec)
                MeasureSpec.makeMeasureSpec(
                    minOf(maxHeight, parentLimit),
                    MeasureSpec.AT_MOST
                )
            }
        }

        super.onMeasure(widthMeasureSpec, cappedHeightSpec)
    }
}
