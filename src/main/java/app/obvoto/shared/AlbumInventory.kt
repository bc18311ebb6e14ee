/*
 * Tallies files passed to add, one at a time: the file count, total bytes, counts per extension
 * and per category, and the name with the latest date. describe then turns that tally, along with
 * text the caller has already formatted, into a multi-line report. All add calls should therefore
 * come before describe. The state only grows, and nothing resets it.
 */
package app.obvoto.shared

class AlbumInventory {
    var files: Long = 0; private set
    var bytes: Long = 0; private set
    var modified: Double = 0.0; private set
    val extensions = LinkedHashMap<String, Long>()
    val types = linkedMapOf(
        "Photos" to 0L,
        "Videos" to 0L,
        "Music / audio" to 0L,
        "PDFs" to 0L,
        "Other files" to 0L,
    )
    var newest = ""
        private set

    fun add(name: String, size: Long, date: Double, mimeType: String? = null) {
        files += 1
        // Negative sizes add nothing to the total, but the file is still counted.
        bytes += size.coerceAtLeast(0)
        // Only the last path segment is used, and with no dot the extension is empty:
        // "a/Photo.JPG" gives "jpg", while "v1.2/readme" gives "".
        val extension = name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        val label = extension.ifBlank { "No extension" }
        extensions[label] = (extensions[label] ?: 0) + 1
        // Without a MIME type the category is guessed from the file extension.
        val type = mimeType?.let { mime ->
            when {
                mime.startsWith("image/") -> "Photos"
                mime.startsWith("video/") -> "Videos"
                mime.startsWith("audio/") -> "Music / audio"
                // When a MIME type is given, the extension matters only here, so "application/pdf"
                // with the name "x.bin" is counted as Other files.
                extension == "pdf" -> "PDFs"
                else -> "Other files"
            }
        } ?: when (extension) {
            "jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "avif", "bmp", "tif", "tiff", "dng" -> "Photos"
            "mp4", "mkv", "avi", "mov", "webm", "3gp", "m4v" -> "Videos"
            "mp3", "wav", "flac", "aac", "ogg", "opus", "m4a", "aiff", "aif" -> "Music / audio"
            "pdf" -> "PDFs"
            else -> "Other files"
        }
        // getValue cannot fail, because every branch above yields one of the five preset keys.
        types[type] = types.getValue(type) + 1
        // The test is strictly greater, so on a tie the first file seen stays newest, and a date
        // at or below 0.0 never sets it.
        if (date > modified) {
            modified = date
            newest = name
        }
    }

    fun describe(
        path: String,
        folders: Long,
        size: String,
        created: String,
        folderModified: String,
        fileModified: String,
    ): String = buildString {
        appendLine("Path\n$path")
        appendLine()
        appendLine("Includes subfolders")
        appendLine("$files files · $folders subfolders")
        appendLine("Size: $size")
        appendLine()
        types.forEach { (name, count) -> appendLine("$name: $count") }
        appendLine()
        appendLine("File types")
        // Extensions are listed alphabetically, while categories keep their fixed insertion order.
        extensions.entries.sortedBy { it.key }.forEach { (name, count) ->
            appendLine("$name: $count")
        }
        appendLine()
        appendLine("Created: $created")
        appendLine("Folder modified: $folderModified")
        appendLine()
        appendLine("Most recently modified file")
        appendLine(newest.ifBlank { "None" })
        // append rather than appendLine, so the report has no trailing newline.
        append(fileModified)
    }
}
