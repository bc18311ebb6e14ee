package app.iso.gk.utils

import java.text.Normalizer

/**
 * Accent-insensitive name search: text is decomposed and its combining marks are dropped.
 */
object NameSearch {
    fun foldAccents(value: String): String {
        // ASCII has no combining marks, so normalizing can be skipped.
        if (value.all { it.code < 128 }) return value
        // "é" decomposes to "e" plus U+0301, and the mark is dropped.
        return Normalizer.normalize(value, Normalizer.Form.NFD).filterNot {
            val type = Character.getType(it)
            type == Character.NON_SPACING_MARK.toInt() ||
                type == Character.COMBINING_SPACING_MARK.toInt() ||
                type == Character.ENCLOSING_MARK.toInt()
        }
    }

    fun prepare(query: String): BrowseNameQuery = BrowseNameQuery(query, ::foldAccents)

    /** Whether [name] matches [query] after accent folding. */
    fun matches(name: String, query: String): Boolean = prepare(query).matches(name)
}
