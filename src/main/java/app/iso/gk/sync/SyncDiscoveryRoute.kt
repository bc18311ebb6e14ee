/*
 * Chooses which advertised network endpoints may be the target device. It drops this device's own
 * host and port, invalid ports, and hosts that are not IPv4. It then matches by device reference
 * or port and removes duplicates.
 */
package app.iso.gk.sync

internal object SyncDiscoveryRoute {
    private val referenceFormat = Regex("[0-9a-f]{16}")

    /**
     * Only an empty value or exactly 16 lowercase hex characters pass through. Anything else
     * becomes the non-blank "invalid", so the port fallback is not used.
     */
    fun advertisedReference(value: String): String = when {
        value.isEmpty() -> value
        referenceFormat.matches(value) -> value
        else -> "invalid"
    }

    /**
     * When a reference is advertised, only the references are compared and the ports are ignored.
     * A blank target reference then never matches. When no reference is advertised, the ports
     * decide.
     */
    fun matches(
        targetRef: String,
        targetPort: Int,
        advertisedRef: String,
        advertisedPort: Int,
    ): Boolean = if (advertisedRef.isNotBlank()) targetRef.isNotBlank() && advertisedRef == targetRef else advertisedPort == targetPort

    fun candidates(
        advertisements: Iterable<Advertisement>,
        targetRef: String,
        targetPort: Int,
        ownHost: String?,
        ownPort: Int,
    ): List<SyncConnectionRoute.Endpoint> = advertisements.asSequence()
        .filter {
            (it.host != ownHost ||
                it.port != ownPort) &&
                SyncNetworkEndpoint.validPort(it.port) &&
                SyncNetworkEndpoint.ipv4(it.host, "WIFI") != null &&
                matches(targetRef, targetPort, advertisedReference(it.deviceRef), it.port)
        }
        .map { SyncConnectionRoute.Endpoint(it.host, it.port) }
        .distinct()
        .toList()

    data class Advertisement(
        val host: String,
        val port: Int,
        val deviceRef: String,
    )
}
