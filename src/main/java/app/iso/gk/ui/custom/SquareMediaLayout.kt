/*
 * Sizes a FrameLayout as a square from its width, or to fixedHeight when that is positive. While
 * clickable, it lets a GalleryTileTouches instance decide whether to take a press away from its
 * children.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class SquareMediaLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val touches = GalleryTileTouches()

    /**
     * Zero or negative keeps the square sizing.
     */
    var fixedHeight = 0

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Without clickability or ownsPress, falls back to the default interception.
        return isClickable && touches.ownsPress(this, event) ||
            super.onInterceptTouchEvent(event)
    }

    /**
     * Measures as a square of the given width, or with [fixedHeight] when it is set.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // An unspecified width gives no size to copy, so default measuring is used.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // The width becomes exact: AT_MOST 300 turns into EXACTLY 300, and the height is also 300
        // unless fixedHeight is positive.
        val boundedWidth = MeasureSpec.makeMeasureSpec(
            MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY
        )
        super.onMeasure(
            boundedWidth,
            if (fixedHeight > 0) MeasureSpec.makeMeasureSpec(
                fixedHeight,
                MeasureSpec.EXACTLY
            ) else boundedWidth
        )
    }
}
