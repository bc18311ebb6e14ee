/*
 * Moves an invitation string from one phone to another as NFC commands and responses. The serving
 * side answers each command through reply. The reading side drives read with a function that sends
 * one command and returns its response. A reader sends select first, then requests chunks by byte
 * offset; each answer repeats the total length so the reader knows when it is done, and the joined
 * text is checked again with payload.
 */
package app.iso.gk.sync

import java.io.ByteArrayOutputStream

object SyncNfcProtocol {
    /**
     * Upper bound on invitation bytes; it fits in the two-byte length and offset fields.
     */
    const val MAX = 4096

    val aid = byteArrayOf(
        0xF0.toByte(), 0x4A, 0x47, 0x41,
        0x4C, 0x4C, 0x45, 0x52,
        0x59, 0x01
    )
    val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid
    val ok = byteArrayOf(0x90.toByte(), 0x00)

    /**
     * Throws IllegalArgumentException unless the text has one of the two prefixes and encodes to 6
     * to MAX UTF-8 bytes.
     */
    fun payload(invitation: String): ByteArray {
        val bytes = invitation.toByteArray(Charsets.UTF_8)
        require(
            (invitation.startsWith("JGS2:") || invitation.startsWith("JGQ1:")) &&
                bytes.size in 6..MAX
        )
        return bytes
    }

    fun chunk(offset: Int) =
        byteArrayOf(
            0x80.toByte(),
            0xCA.toByte(),
            (offset ushr 8).toByte(),
            offset.toByte(),
            0
        )

    /**
     * Checks run in order: with nothing to serve, every command gets an error status, so even
     * select fails; after that come select, command shape and offset range.
     */
    fun reply(command: ByteArray, payload: ByteArray?): ByteArray {
        if (payload == null) return byteArrayOf(0x69, 0x85.toByte())
        if (command.contentEquals(select)) return ok
        if (command.size != 5 || command[0] != 0x80.toByte() ||
            command[1] != 0xCA.toByte() || command[4] != 0.toByte()
        ) return byteArrayOf(0x6D, 0)

        val offset = ((command[2].toInt() and 0xFF) shl 8) or (command[3].toInt() and 0xFF)
        if (payload.size !in 6..MAX || offset !in payload.indices) return byteArrayOf(0x6B, 0)
        // Response: two-byte total length, up to 180 payload bytes, then the status word.
        val count = minOf(180, payload.size - offset)
        return byteArrayOf((payload.size ushr 8).toByte(), payload.size.toByte()) +
            payload.copyOfRange(offset, offset + count) + ok
    }

    fun read(exchange: (ByteArray) -> ByteArray): String {
        require(exchange(select).contentEquals(ok)) {
            "The other phone is not ready. Choose Cloud there first."
        }
        val output = ByteArrayOutputStream()
        var requiredSize = 0
        while (true) {
            // Example: a 400-byte invitation is fetched at offsets 0, 180 and 360, and the last
            // answer carries 40 bytes.
            val response = exchange(chunk(output.size()))
            require(
                response.size in 5..184 &&
                    response.takeLast(2).toByteArray().contentEquals(ok)
            ) { "NFC connection interrupted. Tap again." }

            val size = ((response[0].toInt() and 0xFF) shl 8) or
                (response[1].toInt() and 0xFF)
            require(size in 6..MAX && (requiredSize == 0 || requiredSize == size)) {
                "Invalid NFC invitation"
            }
            requiredSize = size
            val count = response.size - 4
            // A response that would overrun the announced length ends the loop, which then throws.
            if (count <= 0 || output.size() + count > requiredSize) break
            output.write(response, 2, count)
            if (output.size() >= requiredSize) {
                return String(output.toByteArray(), Charsets.UTF_8).also(::payload)
            }
        }
        throw IllegalArgumentException("Invalid NFC invitation")
    }
}
