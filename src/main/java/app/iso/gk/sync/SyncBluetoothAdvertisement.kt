/*
 * Packs a device reference, TCP port and L2CAP PSM into a UUID string for BLE advertising, and
 * checks a scanned UUID against an expected reference and port. endpoint reads the PSM back from
 * the UUID and accepts it only if encoding it again gives the same UUID.
 */
package app.iso.gk.sync

import java.util.Locale

internal object SyncBluetoothAdvertisement {
    private const val PREFIX = "9d662c19"

    data class Endpoint(val psm: Int, val multiplexed: Boolean)

    // UUID layout: prefix, device ref, port, then PSM with bit 8 marking multiplexing
    fun encode(deviceRef: String, port: Int, psm: Int, multiplexed: Boolean = false): String {
        require(identity(deviceRef) && port in 1024..65535 && psm in 128..255)
        val encodedPort = port.toString(16).padStart(4, '0')
        /**
         * For example, PSM 131 with multiplexing becomes 131 + 256 = 387, written "0183", and port
         * 8080 becomes "1f90".
         */
        val encodedPsm = (psm + if (multiplexed) 256 else 0).toString(16).padStart(4, '0')
        val binary = PREFIX + deviceRef + encodedPort + encodedPsm
        /**
         * The 32 hex digits (8 prefix, 16 reference, 4 port, 4 PSM) split 8-4-4-4-12 into a
         * 36-character UUID.
         */
        return listOf(
            binary.take(8),
            binary.substring(8, 12),
            binary.substring(12, 16),
            binary.substring(16, 20),
            binary.substring(20),
        ).joinToString("-")
    }

    fun endpoint(uuid: String, deviceRef: String, port: Int): Endpoint? {
        if (!identity(deviceRef) || port !in 1024..65535 || uuid.length != 36) return null
        val canonical = uuid.lowercase(Locale.ROOT)
        val suffix = canonical.takeLast(4).toIntOrNull(16)?.let {
            // The low byte is the PSM and bit 0x100 is the multiplexing flag, so "0183" gives PSM
            // 131 with multiplexing.
            Endpoint(it and 0xff, it and 0x100 != 0)
        } ?: return null
        if (suffix.psm !in 128..255) return null
        // Encoding again rejects a wrong prefix, reference or port, and stray high bits such as
        // "0283", which would encode again as "0083".
        return suffix.takeIf { encode(deviceRef, port, it.psm, it.multiplexed) == canonical }
    }

    private fun identity(value: String): Boolean =
        value.length == 16 && value.all { it in "0123456789abcdef" }
}
