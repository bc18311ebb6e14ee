/*
 * Keeps up to five selected index letters for a browse filter and tests names against a letter set
 * through matchesBrowseLetters, with NameSearch::foldAccents passed in.
 */
package app.iso.gk.utils

class AlphabetSearchFilter {
    private val letters = linkedSetOf<String>()

    val selected: Set<String>
        get() = letters.toSet()

    /**
     * Only "#" or a single uppercase A–Z letter or digit passes the require. Removing a letter
     * that is present always succeeds, while adding one returns false once five are held.
     */
    fun toggle(letter: String): Boolean {
        require(letter == "#" || (letter.length == 1 && (letter[0] in 'A'..'Z' || letter[0] in '0'..'9')))
        if (letter in letters) {
            letters.remove(letter)
            return true
        }
        if (letters.size == 5) return false
        letters.add(letter)
        return true
    }

    fun clear() = letters.clear()

    companion object {
        fun matchesMediaName(rawName: String?, visibleName: String, letters: Set<String>): Boolean {
            val name = rawName ?: visibleName
            // For a rawName of "photo.jpg", end is 5, which cuts off the extension. A name like
            // ".nomedia", a name with no dot and any visibleName all use their full length.
            val end = if (rawName == null) name.length else rawName.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            return matchesWithin(name, end, letters)
        }

        fun matches(name: String, letters: Set<String>): Boolean = matchesWithin(name, name.length, letters)

        private fun matchesWithin(name: String, end: Int, letters: Set<String>) = matchesBrowseLetters(name, end, letters, NameSearch::foldAccents)
    }
}
