/*
 * Runs an unpair exchange with the paired device over Wi-Fi, returning the result of the first
 * `connect` call that does not throw. The saved endpoint is tried first, then whatever `discover`
 * returns. The `attempted` set is shared by both phases and handed to discovery, so no endpoint is
 * tried twice.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

object SyncUnpairRoute {
    const val WIFI = "WIFI"

    fun <Reply> exchange(
        localWifi: String?,
        localPort: Int,
        savedWifi: String?,
        legacyWifi: String?,
        savedPort: Int,
        discover: (Set<SyncConnectionRoute.Endpoint>) -> Iterable<SyncConnectionRoute.Endpoint>,
        connect: (SyncConnectionRoute.Endpoint) -> Reply,
    ): Reply {
        // Fails with IllegalStateException unless the local Wi-Fi address is present and
        // advertisable.
        check(localWifi != null && SyncNetworkEndpoint.advertisedHost(localWifi, WIFI)) {
            "Unpair pending · reconnect both devices on Wi-Fi"
        }
        // Uses the first saved or legacy host that is advertisable and is not the local endpoint
        // (same host with another port is allowed), provided `savedPort` is valid.
        val knownWifi = sequenceOf(savedWifi, legacyWifi)
            .filterNotNull()
            .firstOrNull {
                (it != localWifi || savedPort != localPort) && SyncNetworkEndpoint.advertisedHost(it, WIFI)
            }
            ?.takeIf { SyncNetworkEndpoint.validPort(savedPort) }
            ?.let { SyncConnectionRoute.Endpoint(it, savedPort) }
        var lastError: Exception? = null
        val attempted = linkedSetOf<SyncConnectionRoute.Endpoint>()
        // The saved endpoint is tried first, then endpoints found by discovery.
        val phases = listOf(false, true)
        for (discoverPhase in phases) {
            val candidates = if (discoverPhase) {
                // Discovery receives a snapshot of the endpoints already tried. Results naming the
                // local endpoint, or with a bad host or port, are dropped.
                discover(attempted.toSet()).filterNot { endpoint ->
                    endpoint.host == localWifi && endpoint.port == localPort ||
                        !SyncNetworkEndpoint.advertisedHost(endpoint.host, WIFI) ||
                        !SyncNetworkEndpoint.validPort(endpoint.port)
                }
            } else {
                listOfNotNull(knownWifi)
            }
            for (endpoint in candidates) {
                // `add` returns false for duplicates, so each endpoint is connected to at most
                // once across both phases.
                if (attempted.add(endpoint)) {
                    return try {
                        connect(endpoint)
                    } catch (error: Exception) {
                        // Cancellation and compatibility errors end the search at once. Any other
                        // failure is remembered, and the next candidate is tried.
                        if (error is CancellationException || error is SyncTransferCompatibilityException) throw error
                        lastError = error
                        continue
                    }
                }
            }
        }
        // Rethrows the last connect failure, or a generic error if no candidate was ever tried.
        throw lastError ?: IllegalStateException("Unpair pending · open obvoTo on the paired device")
    }
}
