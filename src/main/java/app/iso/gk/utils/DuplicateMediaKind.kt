/*
 * Assigns each item a kind code, with GIFs split out by MIME type or extension, and splits groups
 * so each holds one kind.
 */
package app.iso.gk.utils

object DuplicateMediaKind {
    fun kind(name: String?, mime: String?, mediaType: Int): Int {
        // Parameters after ';' are dropped, so "image/gif; x=1" still matches.
        val mimeGif = mime?.substringBefore(';')?.trim()?.equals("image/gif", ignoreCase = true) == true
        val nameGif = name?.substringAfterLast('.')?.equals("gif", ignoreCase = true) == true
        return when {
            mimeGif || nameGif -> 101
            mediaType in 1..3 -> mediaType
            else -> 0
        }
    }

    fun <T> split(groups: List<List<T>>, kind: (T) -> Int): List<List<T>> =
        groups.flatMap { group ->
            group.groupBy(kind).values
        }.filter { it.size > 1 }
}
