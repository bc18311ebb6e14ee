/*
 * Checks whether an IPv4 host string may be advertised for a route mode, and builds a host and
 * port advertisement from values looked up by key. `ipv4` parses a dotted quad and hands the bytes
 * to `allows`, which accepts only the 100.64–100.127 range for TAILSCALE, the 10, 172.16–31 and
 * 192.168 private ranges for WIFI, and either set for ANY. `advertisement` runs every mode's host
 * through `advertisedHost` and falls back to the advertised port when no valid observed Wi-Fi
 * endpoint is given.
 */
package app.iso.gk.sync

/** IPv4 endpoint validation and host/port advertisement building. */
object SyncNetworkEndpoint {

    fun ipv4(host: String, mode: String): ByteArray? {
        if (host.length !in 7..15) return null
        val parts = host.split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        parts.forEachIndexed { index, part ->
            if (part.length !in 1..3 || !part.all { it in '0'..'9' }) return null
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            bytes[index] = value.toByte()
        }
        return bytes.takeIf { allows(it, mode) }
    }

    fun allows(address: ByteArray, mode: String): Boolean {
        if (address.size != 4) return false
        val first = address[0].toInt() and 0xff
        val second = address[1].toInt() and 0xff
        val tailnetAddress = first == 100 && second in 64..127
        val localAddress = first == 10 ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168)
        // Modes other than these three, including INTERNET, never yield an allowed address.
        return when (mode) {
            "TAILSCALE" -> tailnetAddress
            "WIFI" -> localAddress
            "ANY" -> tailnetAddress || localAddress
            else -> false
        }
    }

    fun advertisedHost(host: String, mode: String): Boolean =
        if (mode == "INTERNET") host == "peer" else ipv4(host, mode) != null

    fun validPort(port: Int): Boolean = port in 1024..65_535

    fun advertisedPort(value: Any?): Int? {
        // Any Number type is accepted, for example a Double read from parsed JSON.
        val asDouble = (value as? Number)?.toDouble() ?: return null
        val port = asDouble.toInt()
        // The round-trip comparison rejects fractions: 8080.5 truncates to 8080, and 8080.0 !=
        // 8080.5 gives null, while 8080.0 gives 8080.
        return port.takeIf { validPort(it) && asDouble == it.toDouble() }
    }

    fun advertisement(value: (String) -> Any?, observedWifi: SyncConnectionRoute.Endpoint? = null): Advertisement {
        val hosts = buildMap {
            for (mode in listOf("WIFI", "TAILSCALE", "INTERNET")) {
                val host = value(mode) as? String ?: continue
                if (advertisedHost(host, mode)) put(mode, host)
            }
        }
        val directEndpoint = observedWifi?.takeIf { advertisedHost(it.host, "WIFI") && validPort(it.port) }
        return Advertisement(
            // A valid observed Wi-Fi endpoint replaces the advertised Wi-Fi host and port.
            hosts = directEndpoint?.let { hosts + ("WIFI" to it.host) } ?: hosts,
            port = directEndpoint?.port ?: advertisedPort(value("port"))
        )
    }

    data class Advertisement(val hosts: Map<String, String>, val port: Int?)
}
