/*
 * Keeps an append-only log of SyncFileTrace records as JSON lines in the app files directory and
 * reads back the newest distinct ones. One lock covers both appends and reads, so they do not
 * interleave within this process.
 */
package app.iso.gk.sync

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject

object SyncFileHistory {
    private val lock = Any()
    private fun file(c: Context) = File(c.filesDir, "sync-file-history.jsonl")

    fun record(c: Context, trace: SyncFileTrace) = synchronized(lock) {
        file(c).appendText(trace.json().toString() + "\n", Charsets.UTF_8)
    }

    fun recent(c: Context, limit: Int = 100): List<SyncFileTrace> = synchronized(lock) {
        require(limit in 1..2000)
        val file = file(c)
        if (!file.isFile) return emptyList()
        // Keyed by trace id in insertion order. Because the file is scanned from the end, the
        // newest record per id wins and results come out newest first.
        val result = LinkedHashMap<String, SyncFileTrace>()
        RandomAccessFile(file, "r").use { stream ->
            var remaining = stream.length()
            val reverse = ByteArrayOutputStream()

            fun addLine() {
                if (reverse.size() == 0) return
                // Bytes were collected backwards, so the line is restored by reversing before
                // UTF-8 decoding, which keeps multibyte characters intact.
                val line = reverse.toByteArray().reversedArray()
                reverse.reset()
                val trace =
                    runCatching {
                        SyncFileTrace.read(JSONObject(line.toString(Charsets.UTF_8)))
                    }.getOrNull()
                // Lines that fail to parse are skipped silently.
                if (trace != null && !result.containsKey(trace.id)) result[trace.id] = trace
            }

            // Reads 8 KiB chunks from the end toward the start. For example, a 20000-byte file is
            // read at offsets 11808 and 3616, then the last 3616 bytes from offset 0.
            while (remaining > 0L && result.size < limit) {
                val size = minOf(8192L, remaining).toInt()
                remaining -= size
                stream.seek(remaining)
                val chunk = ByteArray(size)
                stream.readFully(chunk)
                for (index in chunk.indices.reversed()) {
                    if (chunk[index] == '\n'.code.toByte()) {
                        addLine()
                        if (result.size >= limit) break
                        continue
                    }
                    reverse.write(chunk[index].toInt())
                }
            }
            // The first line of the file has no newline before it, so it is flushed here. The
            // trailing newline at the end of the file yields an empty buffer, which addLine
            // ignores.
            if (result.size < limit) addLine()
        }
        result.values.toList()
    }
}
