/*
 * Tests whether a horizontal position lies in the edge band of a view for the given direction. The
 * band width is derived from the view's width and screen density through ViewerEdgeAdjustment.
 */
package app.iso.gk.utils

import android.view.View
import app.obvoto.shared.gestures.ViewerEdgeAdjustment

object ViewerEdgeHit {
    const val WIDTH_DP = 24f


    fun contains(zone: View, x: Float, direction: Int): Boolean =
        ViewerEdgeAdjustment.contains(
            x,
            zone.width.toFloat(),
            ViewerEdgeAdjustment.bandWidth(
                zone.width.toFloat(),
                zone.resources.displayMetrics.density,
            ),
            direction,
        )
}
