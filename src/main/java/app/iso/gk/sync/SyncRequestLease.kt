/*
 * Tracks one request from acknowledgement to a single settlement. finish closes the lease and
 * turns ownership plus outcome into a Settlement that carries the server status and whether to
 * retry locally. syncConnectionRetryable classifies failure text for finish and for the delivery
 * code.
 */
package app.iso.gk.sync

import java.util.Locale

/** Settles a request at most once, depending on whether it was acknowledged. */
internal class SyncRequestLease(val id: String) {
    var acknowledged = false
        private set
    var isOpen = true
        private set

    fun acknowledge() {
        check(isOpen) { "Check failed." }
        acknowledged = true
    }

    fun finish(success: Boolean, stopped: Boolean, detail: String): Settlement? {
        // Once closed, every later call returns null, so a request cannot be settled twice.
        if (!isOpen) return null
        isOpen = false
        val owned = acknowledged
        acknowledged = false
        if (!owned) return Settlement.UNACKNOWLEDGED
        return when {
            success -> Settlement.COMPLETE
            stopped || !syncConnectionRetryable(detail) -> Settlement.FAILED
            else -> Settlement.RETRY
        }
    }

    enum class Settlement(
        val serverStatus: String?,
        val retryLocally: Boolean
    ) {
        UNACKNOWLEDGED(null, true),
        COMPLETE("complete", false),
        RETRY("pending", true),
        FAILED("failed", false)
    }
}

internal fun syncConnectionRetryable(message: String): Boolean {
    val lowercase = message.lowercase(Locale.ROOT)
    // Blocking words win. For example, "authentication timed out" matches both lists but returns
    // false.
    if (listOf("verification", "authentication", "cancel", "stopped", "consent", "destination changed", "source changed")
            .any(lowercase::contains)
    ) return false
    return listOf(
        "peer connection", "peer channel", "peer response", "waiting for the paired device",
        "waiting for paired device", "timed out", "unavailable", "unreachable", "offline",
        "connection interrupted", "android background", "already running",
        "device is busy", "open obvoto on the other device"
    ).any(lowercase::contains)
}
