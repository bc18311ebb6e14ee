/*
 * Finds an unused name by inserting a space and a zero-padded counter before the extension,
 * calling exists for each candidate until one is free.
 */
package app.iso.gk.utils

object MoveFileNames {
    fun unique(original: String, exists: (String) -> Boolean): String {
        if (!exists(original)) return original
        // A leading dot is not treated as an extension: "a.txt" gives "a 01.txt", while ".env"
        // gives ".env 01".
        val stem = original.lastIndexOf('.').takeIf { it > 0 } ?: original.length
        val base = original.take(stem)
        val extension = original.substring(stem)
        var next = 1
        while (true) {
            val candidate = "$base ${next.toString().padStart(2, '0')}$extension"
            if (!exists(candidate)) return candidate
            next++
        }
    }
}
