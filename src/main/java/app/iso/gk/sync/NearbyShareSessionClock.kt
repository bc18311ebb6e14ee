/*
 * Supplies SystemClock.elapsedRealtime(), milliseconds since boot including sleep, as a Long.
 */
package app.iso.gk.sync

import android.os.SystemClock

private object NearbyShareSessionClock : () -> Long {
    override fun invoke() = SystemClock.elapsedRealtime()
}
