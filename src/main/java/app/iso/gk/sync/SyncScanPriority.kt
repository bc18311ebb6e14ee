package app.iso.gk.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/** Lets a running Duplicate Scan hold off sync until the scan has finished. */
object SyncScanPriority {
    private val scans = MutableStateFlow(0)

    val scanRunning: Boolean get() = scans.value > 0

    suspend fun <T> duringScan(scan: suspend () -> T): T {
        scans.update { it + 1 }
        // The count drops in finally, so a scan that throws or is cancelled never leaves sync
        // waiting.
        try { return scan() } finally { scans.update { it - 1 } }
    }

    /** Waits until no scan is running, calling checkActive at least every 500 ms. */
    suspend fun awaitSync(checkActive: () -> Unit) {
        while (scanRunning) {
            checkActive()
            // The timeout bounds each wait so checkActive runs again before re-checking.
            withTimeoutOrNull(500) { scans.first { it == 0 } }
        }
        checkActive()
    }

    const val WAITING_MESSAGE = "Sync paused for Duplicate Scan"
}
