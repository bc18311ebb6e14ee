/*
 * Tells whether the new snapshot file matches the previous snapshot's bytes exactly. Both streams
 * are read in buffer-sized chunks.
 */
package app.iso.gk.ui.edit

import java.io.File
import java.io.FileInputStream

/** Compares two files byte by byte to discard duplicate undo snapshots. */
internal class PhotoHistorySameCheck(
    private val last: String?,
    private val file: File
) {
    suspend fun run(): Boolean {
        // A missing previous path or a different length means different, without reading either
        // file.
        if (last == null || File(last).length() != file.length()) return false
        FileInputStream(File(last)).use { previous ->
            FileInputStream(file).use { current ->
                val expected = ByteArray(DEFAULT_BUFFER_SIZE)
                val actual = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = previous.read(expected)
                    if (read < 0) return true
                    // A read count from the current file that differs from the previous file's
                    // count is treated as a difference.
                    if (current.read(actual) != read ||
                        !(0 until read).all { index -> expected[index] == actual[index] }
                    ) {
                        return false
                    }
                }
            }
        }
    }
}
