package app.iso.gk.utils

import java.io.File

/** Appends records to events.log and rotates it to events.previous.log once it would exceed [maxBytes]. */
class DiagnosticJournal(private val directory: File, private val maxBytes: Long = 512L * 1024L) {
    @Synchronized fun append(record: String) {
        directory.mkdirs()
        val current = File(directory, "events.log")
        // Caps a record at 16K chars; the size check counts UTF-8 bytes, since one char can take
        // several.
        val text = record.take(16 * 1024) + "\n"
        if (current.length() + text.toByteArray(Charsets.UTF_8).size > maxBytes) {
            val previous = File(directory, "events.previous.log")
            previous.delete()
            // Only one older file is kept; a failed rename throws instead of appending past the
            // limit.
            check(!current.exists() || current.renameTo(previous))
        }
        current.appendText(text)
    }
}

/** Class name and up to 32 frames for each of the first four throwables of the cause chain. */
fun Throwable.diagnosticStack(): String =
    generateSequence(this) { it.cause.takeIf { child -> child !== it } }.take(4).joinToString("") {
        "${it::class.java.name}\n" + it.stackTrace.take(32).joinToString("") { frame -> " at $frame\n" }
    }.take(12_000)
