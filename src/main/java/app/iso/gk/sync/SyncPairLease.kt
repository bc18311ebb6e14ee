/*
 * Computes an invitation's ten-minute lifetime and its remaining time. An invitation has two
 * deadlines: expires always applies, while copyUntil applies only until the invitation is copied.
 */
package app.iso.gk.sync

internal object SyncPairLease {
    private const val WINDOW_MS = 10L * 60L * 1000L
    fun deadline(now: Long): Long {
        // This guard keeps now + WINDOW_MS from overflowing Long.
        require(now <= Long.MAX_VALUE - WINDOW_MS)
        return now + WINDOW_MS
    }
    fun expired(expires: Long, copyUntil: Long, copied: Boolean, now: Long): Boolean =
        now >= expires || (!copied && now >= copyUntil)
    fun secondsRemaining(
        now: Long,
        copyUntil: Long,
        expires: Long,
        copied: Boolean,
        used: Boolean
    ): Int {
        if (used || expired(expires, copyUntil, copied, now)) return 0
        val end = if (copied) expires else minOf(expires, copyUntil)
        // The result rounds up to whole seconds. For example, 1 ms left gives 1, 1000 ms gives 1,
        // and 1001 ms gives 2.
        return ((end - now - 1) / 1000 + 1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
    fun needsActivation(
        expected: String,
        current: String,
        used: Boolean,
        copied: Boolean,
        expires: Long,
        copyUntil: Long,
        now: Long
    ): Boolean {
        check(expected == current) { "Invitation changed; create another" }
        check(!used && !expired(expires, copyUntil, copied, now)) {
            "Invitation expired or already used; create another"
        }
        // Returns true only for a still-valid invitation that has not been copied. A changed, used
        // or expired invitation throws instead.
        return !copied
    }
}
