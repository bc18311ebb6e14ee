/*
 * Compares the currently active listener bindings with the bindings wanted now and reports which
 * to close and which to open. Bluetooth bindings are added only when its flag is set. Wi-Fi and
 * Tailscale bindings are added only when their address is usable, and each valid port gets one
 * binding.
 */
package app.iso.gk.sync

object SyncListenerBindings {
    data class Binding(
        val transport: String,
        val host: String,
        val port: Int,
    )

    data class Change(
        val retire: Set<Binding>,
        val open: Set<Binding>,
    )

    fun changes(
        active: Set<Binding>,
        ports: List<Int>,
        bluetoothEnabled: Boolean = false,
        address: (String) -> String?,
    ): Change {
        val desired = buildSet {
            if (bluetoothEnabled) {
                ports.filter(SyncNetworkEndpoint::validPort).forEach { port ->
                    add(Binding("BLUETOOTH", "bluetooth", port))
                }
            }
            listOf("WIFI", "TAILSCALE").forEach { transport ->
                val name = address(transport) ?: return@forEach
                // Transports whose address lookup returns null or fails the IPv4 check get no
                // bindings at all.
                if (SyncNetworkEndpoint.ipv4(name, transport) == null) return@forEach
                ports.filter(SyncNetworkEndpoint::validPort).forEach { port ->
                    add(Binding(transport, name, port))
                }
            }
        }
        /**
         * A binding present in both sets is left alone. For example, active {WIFI:80} and desired
         * {WIFI:80, TAILSCALE:80} opens only TAILSCALE:80.
         */
        return Change(active - desired, desired - active)
    }

    /** Returns the first active Wi-Fi binding on the data port, or null. */
    fun wifiAdvertisement(active: Iterable<Binding>, dataPort: Int): Binding? =
        active.firstOrNull { it.transport == "WIFI" && it.port == dataPort }
}
