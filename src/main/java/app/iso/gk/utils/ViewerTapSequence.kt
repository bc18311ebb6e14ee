/*
 * Counts up to three consecutive taps from down, move and up calls. A tap counts only if the
 * pointer stays within slop of its down point and is released within maxHold. A new down joins the
 * run only if it comes within timeout of the last up and within distance of the last down point;
 * otherwise the count restarts.
 */
package app.iso.gk.utils

import kotlin.math.abs

class ViewerTapSequence(
    private val slop: Float,
    private val distance: Float,
    private val timeout: Long
) {
    private var x = 0f
    private var y = 0f
    private var count = 0
    private var upTime = 0L
    private var valid = false

    fun down(px: Float, py: Float, time: Long) {
        if (
            count > 0 &&
            (time - upTime > timeout || abs(px - x) > distance || abs(py - y) > distance)
        ) cancel()
        x = px
        y = py
        valid = true
    }

    fun move(px: Float, py: Float) {
        if (abs(px - x) > slop || abs(py - y) > slop) cancel()
    }

    fun up(px: Float, py: Float, time: Long, held: Long, maxHold: Long): Boolean {
        move(px, py)
        // A tap that moved too far, was cancelled or was held too long resets the whole run, not
        // just this tap.
        if (!valid || held > maxHold) {
            cancel()
            return false
        }
        valid = false
        upTime = time
        count++
        return (count == 3).also { if (it) cancel() }
    }

    fun finish(): Int = count.also { cancel() }

    fun cancel() {
        count = 0
        valid = false
    }
}
