/*
 * Streams a UTF-8 file as JSON objects, one per line, lazily, so a record is parsed only when the
 * caller pulls it. The reader is closed when iteration reaches the end or a parse throws.
 */
package app.iso.gk.utils

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

import org.json.JSONObject

object BackupRecords {
    // Reads newline-delimited JSON objects, skipping blank lines and rejecting lines longer than maxChars.
    fun read(file: File, maxChars: Int = 1 shl 20, error: String = "Backup record is too large"): Sequence<JSONObject> = sequence {
        // Because the sequence body is lazy, this is checked when iteration starts, not when read
        // is called.
        require(maxChars > 0)
        BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { r ->
            val sb = StringBuilder()
            while (true) {
                val next = r.read()
                if (next < 0) break
                if (next == '\n'.code) {
                    if (sb.isNotBlank()) yield(JSONObject(sb.toString()))
                    sb.setLength(0)
                } else {
                    // The check runs before the append, so a line may hold at most maxChars
                    // characters. With maxChars 3, a fourth character throws the given message.
                    require(sb.length < maxChars) { error }
                    sb.append(next.toChar())
                }
            }
            // Emits a last record that has no trailing newline.
            if (sb.isNotBlank()) yield(JSONObject(sb.toString()))
        }
    }
}
