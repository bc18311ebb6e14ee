package app.obvoto.shared.gestures

import kotlin.math.abs

/** Horizontal swipe to the adjacent tab index. Clearly horizontal motion claims the gesture;
 * vertical or slow motion cancels it, short or ambiguous moves leave it unclaimed. */
class AdjacentTabGesture(
    private val index: Int,
    private val count: Int,
    private val touchSlop: Float,
    density: Float,
) {
    private val claimDistance = 24f * density
    private val commitDistance = 64f * density
    private var claimed: Int? = null
    /**
     * Index -1 is accepted, so a left swipe from it selects tab 0.
     */
    var active = count >= 2 && index in -1..<count
        private set

    fun move(dx: Float, dy: Float, elapsedMs: Long): Boolean {
        if (!active) return false
        if (claimed != null) return true
        if (elapsedMs > 400 || abs(dy) > touchSlop && abs(dy) > abs(dx)) {
            cancel()
            return false
        }
        // Needs over 24dp and 1.7 times the vertical distance: dx 50, dy 30 stays unclaimed since
        // 50 <= 51.
        if (abs(dx) <= claimDistance || abs(dx) <= abs(dy) * 1.7f) return false
        val target = adjacent(dx)
        if (target in 0..<count) claimed = target else cancel()
        return claimed != null
    }

    fun finish(dx: Float): Int? {
        val target = claimed
        // The release must still point toward the claimed tab, or the result is null.
        val commit = target != null && active && abs(dx) >= commitDistance && adjacent(dx) == target
        cancel()
        return target.takeIf { commit }
    }

    fun cancel() { active = false }
    private fun adjacent(dx: Float) = index + if (dx < 0f) 1 else -1
}
