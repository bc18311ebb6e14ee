/*
 * Clamps the time left until expiry to between one millisecond and ten minutes.
 */
package app.iso.gk.sync

object SyncPairingWindow {
    const val MAX_WAIT_MS = 10 * 60 * 1000L

    fun remaining(expires: Long, now: Long): Int {
        return (expires - now).coerceIn(1L, MAX_WAIT_MS).toInt()
    }
}
