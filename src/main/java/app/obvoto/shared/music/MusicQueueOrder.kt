package app.obvoto.shared.music

/** Follows [next] from [current] until it ends, repeats an index, or [limit] indices are collected. */
fun upcomingMusicIndices(
    current: Int,
    limit: Int = 100,
    next: (Int) -> Int?
): List<Int> {
    if (current < 0 || limit <= 0) return emptyList()
    val result = mutableListOf<Int>()
    // Seeding with current stops the walk when next cycles back to the start, which is never
    // listed.
    val seen = hashSetOf(current)
    var previous = current
    while (result.size < limit) {
        val item = next(previous) ?: break
        if (item < 0 || !seen.add(item)) break
        result.add(item)
        previous = item
    }
    return result
}

/** Filters entries with [matches] and orders them by [sort]. */
fun <T, D : Comparable<D>> musicQueueOrder(
    entries: Iterable<T>,
    sort: MusicQueueSort,
    matches: (T) -> Boolean,
    title: (T) -> String,
    duration: (T) -> D,
): List<T> {
    val filtered = entries.filter(matches)
    val titleOrder = compareBy<T, String>(String.CASE_INSENSITIVE_ORDER) { title(it) }
    return when (sort) {
        MusicQueueSort.Original -> filtered
        // Title sorts ignore case, and sortedWith is stable, so equal titles keep their filtered
        // order.
        MusicQueueSort.TitleAscending -> filtered.sortedWith(titleOrder)
        MusicQueueSort.TitleDescending -> filtered.sortedWith(titleOrder.reversed())
        MusicQueueSort.Duration -> filtered.sortedWith(compareBy(duration))
    }
}
