package app.iso.gk.utils

/**
 * Groups items that share a name, an exact byte size and a media kind.
 */
object DuplicateNameSize {
    /**
     * A name plus an exact byte size within one media kind.
     */
    data class Key(val name: String, val size: Long, val type: Int)

    /** Returns `null` when the name is missing or blank or the size is not positive. */
    fun key(name: String?, size: Long, type: Int): Key? =
        if (!name.isNullOrBlank() && size > 0) Key(name, size, type) else null

    /** Keeps only clusters with at least two members. */
    fun <T> groups(items: List<T>, key: (T) -> Key?): List<List<T>> =
        items.mapNotNull { item -> key(item)?.let { it to item } }
            .groupBy({ it.first }, { it.second })
            .values
            .filter { it.size > 1 }
}
