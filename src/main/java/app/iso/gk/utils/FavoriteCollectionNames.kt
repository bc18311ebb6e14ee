package app.iso.gk.utils

object FavoriteCollectionNames {
    fun clean(value: String): String = value.trim()

    fun key(value: String): String = clean(value).lowercase()

    /**
     * Trimmed names of 1 to 80 characters with no control characters are valid, except
     * "uncollected" in any letter case.
     */
    fun valid(value: String): Boolean {
        val clean = clean(value)
        return clean.isNotEmpty() &&
            clean.length <= 80 &&
            clean.none { it.isISOControl() } &&
            key(clean) != "uncollected"
    }
}
