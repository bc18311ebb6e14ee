/*
 * Reads replies from the Internet Sync service with size caps. read drains a whole stream into
 * memory and fails once the total passes the response cap. EventLines hands back one non-blank
 * line of the event stream at a time and fails on an over-long line.
 */
package app.iso.gk.sync

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Bounded reads of the Internet Sync service's replies. */
object SyncResponseReader {
    /**
     * 1 shl 20 is 1,048,576 bytes.
     */
    private const val MAX_RESPONSE = 1 shl 20
    private const val MAX_LINE = 64 * 1024

    fun read(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return out.toByteArray()
            // The check runs before the write, so a reply of exactly 1,048,576 bytes is accepted
            // and one more byte throws IllegalStateException.
            check(out.size() + count <= MAX_RESPONSE) { "Sync service response too large" }
            out.write(buffer, 0, count)
        }
    }

    /** One event per line of the /events stream; blank keep-alive lines are skipped. */
    class EventLines(private val input: BufferedReader) {
        fun readLine(): String? {
            while (true) {
                val line = StringBuilder()
                while (true) {
                    val c = input.read()
                    // At end of stream, a last line without a newline is returned as it stands,
                    // without the '\r' trim below.
                    if (c < 0) return if (line.isEmpty()) null else line.toString()
                    if (c == '\n'.code) break
                    // The length is checked before appending, so a line may hold up to 65,536
                    // characters and the next one throws.
                    check(line.length < MAX_LINE) { "Sync event too large" }
                    line.append(c.toChar())
                }
                // Dropping a trailing '\r' makes CRLF lines read like LF lines, and a blank line
                // loops round to read the next one.
                val text = line.toString().trimEnd('\r')
                if (text.isNotBlank()) return text
            }
        }
    }
}
