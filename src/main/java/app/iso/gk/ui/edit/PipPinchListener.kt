/*
 * Passes pinch scale factors to the pane gestures; when one is accepted, the highlight is cleared
 * and only positions are refreshed.
 */
package app.iso.gk.ui.edit

import android.view.ScaleGestureDetector

import app.obvoto.shared.editor.CompositionPaneGestures

internal class PipPinchListener(private val gestures: CompositionPaneGestures, private val activity: PipCompositionActivity) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // A false return keeps the detector's scale baseline.
        if (!gestures.pinch(detector.scaleFactor)) return false
        activity.highlighted = null
        activity.updatePositionsOnly()
        return true
    }
}
