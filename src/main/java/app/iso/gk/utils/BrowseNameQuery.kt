/*
 * Folds the query once, then tests each name against it. With no terms, the trimmed query must
 * appear in the folded name. With terms, every term range of the folded query must appear in it.
 * The name must also pass matchesFoldedBrowseLetters.
 */
package app.iso.gk.utils

/**
 * Compiles one Browse search query for reuse across many names.
 */
class BrowseNameQuery(
    query: String,
    private val fold: (String) -> String,
    termPattern: Regex? = null,
) {
    private val input = fold(query)
    private val literal = input.trim()
    private val terms = termPattern
        ?.findAll(input)?.map { it.range }?.toList()
        ?: letterOrDigitTerms(input)

    fun matches(name: String, letters: Set<String> = emptySet()): Boolean {
        if (literal.isEmpty() && letters.isEmpty()) return true
        val folded = fold(name)
        val queryMatches = if (terms.isEmpty()) folded.contains(literal, ignoreCase = true)
        else terms.all { containsTerm(folded, it) }
        return queryMatches && matchesFoldedBrowseLetters(folded, folded.length, letters)
    }

    private fun containsTerm(folded: String, term: IntRange): Boolean {
        val length = term.last - term.first + 1
        // A term longer than the name makes this range empty, so the result is false.
        for (start in 0..folded.length - length) {
            if (folded.regionMatches(start, input, term.first, length, ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
