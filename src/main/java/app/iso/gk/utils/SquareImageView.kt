/*
 * Measures an AppCompatImageView as a square by replacing its measured height with its width.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** Image view whose height always matches its measured width. */
internal class SquareImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    constructor(context: Context) : this(context, null)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // This runs after super because measuredWidth is only set there; a 120-pixel-wide view
        // ends up 120 by 120, whatever the height spec.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
