/*
 * Lets a tile take a touch away from its children, so that a press on the cover goes to the tile's
 * clickable parent.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class AlbumTileLayout(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(
    context,
    attrs
) {
    private val touches = GalleryTileTouches()
    var handlesCoverPress = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Intercepts only when the flag is on, the parent is clickable, and the press misses every
        // visible action control. Otherwise children get the event as usual.
        if (handlesCoverPress && (parent as? View)?.isClickable == true && touches.ownsPress(this, event)) {
            return true
        }
        return super.onInterceptTouchEvent(event)
    }
}
