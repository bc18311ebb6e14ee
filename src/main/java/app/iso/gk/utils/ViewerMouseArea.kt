/*
 * Hit tests pointer events against the viewer's overlay controls and against the central area
 * between the overlays.
 */
package app.iso.gk.utils

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.core.view.isVisible

object ViewerMouseArea {
    fun overControls(event: MotionEvent, vararg controls: View): Boolean = controls.any { control ->
        if (!control.isShown) return@any false
        val hit = Rect()
        // A false result means no part of the control is visible, so it cannot be hit.
        if (!control.getLocalVisibleRect(hit)) return@any false

        val origin = IntArray(2)
        control.getLocationOnScreen(origin)
        // Raw screen coordinates minus the control's screen origin give control-local coordinates,
        // which are compared with the visible rect.
        hit.contains((event.rawX - origin[0]).toInt(), (event.rawY - origin[1]).toInt())
    }

    fun contains(e: MotionEvent, zones: View, top: View, bottom: View, video: Boolean): Boolean {
        val root = IntArray(2)
        zones.getLocationInWindow(root)
        val edge = 24f * zones.resources.displayMetrics.density
        // A 24dp band at each side is excluded.
        if (e.x < root[0] + edge || e.x > root[0] + zones.width - edge) return false
        val overlayTop = IntArray(2)
        top.getLocationInWindow(overlayTop)
        val topBoundary = if (top.isVisible) overlayTop[1] + top.height else root[1]
        val overlayBottom = IntArray(2)
        bottom.getLocationInWindow(overlayBottom)
        // Example: in video mode at density 2 with the bottom overlay at y 1800, the boundary is
        // 1736. When that overlay is hidden, 112dp is reserved above the zone's bottom instead.
        val bottomBoundary = if (bottom.isVisible) overlayBottom[1] - (if (video) 32 * zones.resources.displayMetrics.density else 0f)
        else root[1] + zones.height - if (video) 112 * zones.resources.displayMetrics.density else 0f
        return e.y > topBoundary && e.y < bottomBoundary
    }
}
