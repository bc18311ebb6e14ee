/*
 * Decides whether a tile should claim a press. It does so only for a down event that does not land
 * inside any of four action controls that are present, clickable and shown.
 */
package app.iso.gk.ui.custom

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.iso.gk.R

class GalleryTileTouches {
    /**
     * Reused by every call so that each press does not allocate a new Rect.
     */
    private val bounds = Rect()
    private val actionIds = intArrayOf(
        R.id.selectionCircle,
        R.id.btnExpandMedia,
        R.id.sdBadge,
        R.id.musicAlbumPlay
    )

    fun ownsPress(tile: ViewGroup, event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return false
        // Raw event coordinates are compared with each control's global visible rectangle.
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        return actionIds.none { id ->
            val action = tile.findViewById<View?>(id)
            action != null &&
                action.isClickable &&
                action.isShown &&
                action.getGlobalVisibleRect(bounds) &&
                bounds.contains(x, y)
        }
    }
}
