/*
 * Pulses a view with a repeating double-beat scale animation. start does nothing while a pulse
 * runs or the view is disabled, and stop cancels it and resets the scale to 1, so start can be
 * called again.
 */
package app.iso.gk.ui.edit.video

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

class DoneHeartbeat(private val button: View) {
    private var animation: ObjectAnimator? = null

    fun start() {
        if (animation != null || !button.isEnabled) return
        animation = ObjectAnimator.ofPropertyValuesHolder(
            button,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f, 1f, 1.08f, 1f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f, 1f, 1.08f, 1f, 1f),
        ).apply {
            duration = 1300
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    fun stop() {
        animation?.cancel()
        animation = null
        button.scaleX = 1f
        button.scaleY = 1f
    }
}
