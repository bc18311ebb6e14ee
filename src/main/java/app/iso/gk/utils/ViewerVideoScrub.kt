/*
 * Lets a horizontal drag seek one or more ExoPlayers together. On down it records the players and
 * the first player's position. Once ViewerScrubGesture reports a horizontal move and every player
 * has a positive duration, it pauses them, calls cancelTaps and scrubbing(true), then seeks all to
 * the position the gesture derives. Up, cancel or a second pointer ends the scrub, restores each
 * player's playWhenReady and returns whether a scrub took place.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.media3.exoplayer.ExoPlayer
import app.obvoto.shared.gestures.ViewerScrubGesture

class ViewerVideoScrub(
    view: View,
    private val width: () -> Int,
    private val players: () -> List<ExoPlayer>,
    private val cancelTaps: () -> Unit,
    private val scrubbing: (Boolean) -> Unit = {}
) {
    private val gesture =
        ViewerScrubGesture(ViewConfiguration.get(view.context).scaledTouchSlop * 2f)
    private var targets: List<ExoPlayer> = emptyList()
    private var start = 0L
    private var active = false
    private var resume = emptyList<Boolean>()
    fun touch(event: MotionEvent, reserveHorizontal: Boolean = false): Boolean =
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Ends any scrub left open by a missed up before starting over.
                finish()
                targets = players()
                // Only the first player's position anchors the drag; the others jump to the same
                // position on the first seek.
                start = targets.firstOrNull()?.currentPosition ?: 0L
                gesture.begin(event.rawX, event.rawY)
                false
            }

            MotionEvent.ACTION_MOVE -> move(event, reserveHorizontal)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_CANCEL -> {
                val result = active
                finish()
                gesture.cancel()
                result
            }

            else -> false
        }

    private fun move(event: MotionEvent, reserveHorizontal: Boolean): Boolean {
        val axis = gesture.move(event.rawX, event.rawY, event.pointerCount)
        if (axis != ViewerScrubGesture.Axis.HORIZONTAL) return false
        if (!active) {
            // Without usable durations nothing is scrubbed. Returning reserveHorizontal lets the
            // caller still treat the horizontal drag as taken.
            if (!targets.isNotEmpty() || !targets.all { it.duration > 0L }) return reserveHorizontal
            active = true
            resume = targets.map { it.playWhenReady }
            cancelTaps()
            scrubbing(true)
            targets.forEach(ExoPlayer::pause)
        }
        // The shortest positive duration bounds the seek: players of 60000 and 45000 ms pass
        // 45000.
        val duration = targets.asSequence().map { it.duration }.filter { it > 0 }.minOrNull() ?: 0L
        val position = gesture.position(start, event.rawX, width(), duration)
        targets.forEach { it.seekTo(position) }
        return true
    }

    private fun finish() {
        if (!active) return
        active = false
        scrubbing(false)
        // resume was built in the same order as targets, so indexes line up.
        targets.forEachIndexed { index, player -> player.playWhenReady = resume[index] }
    }
}
