/*
 * Shows "×" when time is up or during each second's first half, otherwise seconds rounded up.
 */
package app.iso.gk.utils

internal object CountdownCloseLabel {
    fun text(elapsed: Long, remaining: Long): String =
        if (remaining <= 0L || (elapsed.coerceAtLeast(0L) % 1_000L) < 500L) {
            "×"
        } else {
            ((remaining + 999L) / 1_000L).toString()
        }
}
