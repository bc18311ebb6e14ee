/*
 * Measures how long a banner has been on screen since its first frame and decides when it may be
 * dismissed, which is seven seconds by default.
 */
package app.iso.gk.sync

internal class SyncPairBannerClock(
    private val durationMillis: Long = VISIBLE_MILLIS
) {
    init {
        require(durationMillis > 0)
    }

    var firstFrameAt: Long? = null
        private set

    fun firstFrame(now: Long) {
        // Only the first call counts, so later frames never restart the timer.
        if (firstFrameAt == null) firstFrameAt = now
    }

    fun visibleMillis(now: Long): Long {
        val first = firstFrameAt ?: return 0L
        return (now - first).coerceAtLeast(0L)
    }

    /**
     * For example, a first frame at 1000 and now at 4000 give 3000 visible and 4000 remaining.
     */
    fun remaining(now: Long): Long = (durationMillis - visibleMillis(now)).coerceAtLeast(0L)

    fun mayDismiss(now: Long): Boolean =
        firstFrameAt != null && visibleMillis(now) >= durationMillis

    companion object {
        const val VISIBLE_MILLIS = 7_000L
    }
}
