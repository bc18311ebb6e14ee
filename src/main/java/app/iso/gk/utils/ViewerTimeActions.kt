/*
 * Makes the viewer's left and right time labels tap targets and shows a one-time tour of the
 * playback controls. bind feeds the view's touches to a GestureDetector. It calls single on a
 * confirmed single tap and double on a double tap, but only while the media key read at the latest
 * down still matches and the owner is resumed. tutorial shows four GuidedSpotlight steps unless a
 * saved flag says they ran, and pauses the player when they appear.
 */
package app.iso.gk.utils

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import app.iso.gk.R

/**
 * A tap is honoured only if the media has not changed since the finger went down. For example, a
 * down on key 7 followed by a switch to key 8 before the tap is confirmed does nothing.
 */
object ViewerTimeActions { private fun bindValid(touched: Long?, mediaKey: () -> Long, owner: LifecycleOwner): Boolean = touched == mediaKey() && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    fun bind(
        view: View,
        owner: LifecycleOwner,
        mediaKey: () -> Long,
        previous: Boolean,
        single: () -> Unit,
        double: () -> Unit
    ) {
        // Shared by the listener callbacks of this one binding; null until the first down, so no
        // tap is honoured before then.
        var touched: Long? = null
        val detector = GestureDetector(
            view.context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean {
                    touched = mediaKey()
                    return true
                }

                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    if (bindValid(touched, mediaKey, owner)) single()
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    if (bindValid(touched, mediaKey, owner)) double()
                    return true
                }
            }
        )

        view.isClickable = true
        view.isFocusable = true
        view.contentDescription =
            if (previous) {
                "Previous media; double tap to rewind 10 seconds"
            } else {
                "Next media; double tap to forward 10 seconds"
            }
        TooltipCompat.setTooltipText(view, view.contentDescription)
        // The touch listener consumes every touch, so finger taps never reach this listener. It
        // serves clicks raised without touch, such as accessibility actions.
        view.setOnClickListener { single() }
        view.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            true
        }
    }

    fun tutorial(owner: LifecycleOwner, activity: Activity, player: Player, root: View) {
        val prefs = activity.getSharedPreferences("viewer_tutorial", 0)
        // The flag is read only after checking that the activity is not finishing, and it is
        // written only when the tour actually appears. So a tour that could not be shown is
        // offered again next time.
        if (
            prefs.getBoolean("time_controls_v2", false) ||
            activity.isFinishing
        ) return

        // Read before the tour pauses the player, so the callback knows whether playback was
        // running beforehand.
        val resume = player.playWhenReady
        val shown = GuidedSpotlight.show(
            activity,
            owner,
            listOf(
                GuidedSpotlight.Step(
                    "Previous and next",
                    "Tap the left time for previous media; double tap to rewind 10 seconds. Tap the right time for next media; double tap to jump forward 10 seconds.",
                    root.findViewById(R.id.videoControlsToolbar)
                ),
                GuidedSpotlight.Step(
                    "Playback and gestures",
                    "Drag the progress slider to seek. Play/Pause stays in the center. Double tap the center to play or pause. Triple tap the media to favorite it.",
                    root.findViewById(R.id.centerPlaybackControls)
                ),
                GuidedSpotlight.Step(
                    "Brightness and volume",
                    "Drag up or down along the left edge for brightness, or the right edge for volume.",
                    root
                ),
                GuidedSpotlight.Step(
                    "Loop a section",
                    "Loop / Slideshow is at the bottom left. A\u2013B is at the bottom right beside Mute. Tap A\u2013B to show the A and B time buttons. Tap each at the playback position you want. Tap a set time to clear that endpoint, then tap again to capture a new time. The loop is highlighted on the progress bar. Tap X on either time box to clear the loop.",
                    root.findViewById(R.id.btnAbLoop)
                )
            )
        ) {
            // Resumes playback only if it was playing before and the owner is resumed, so a
            // backgrounded screen stays paused.
            if (resume && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) player.play()
        }
        if (shown) {
            prefs.edit().putBoolean("time_controls_v2", true).apply()
            player.pause()
        }
    }
}
