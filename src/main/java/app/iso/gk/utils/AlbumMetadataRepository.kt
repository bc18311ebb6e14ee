/*
 * Keeps the favorite and pinned album paths in memory, backed by an AlbumMetadataStorage and
 * seeded from the legacy callback when storage holds nothing. Each change runs under the object
 * lock through update. update loads the cached state, applies a transform to a copy and normalizes
 * the result. It then writes the result with a revision one higher and caches it. Callers only
 * receive copies, and a failed write clears the cache so the next call reads storage again.
 */
package app.iso.gk.utils

class AlbumMetadataRepository(
    private val storage: AlbumMetadataStorage,
    private val legacy: () -> Pair<Set<String>, List<String>>
) {
    /**
     * Null until the first load and again after a failed write; volatile so publishedRevision can
     * read it without taking the lock.
     */
    @Volatile private var current: AlbumMetadataState? = null

    /**
     * Returns null when nothing is cached yet instead of loading.
     */
    fun publishedRevision(): Long? = current?.revision

    @Synchronized
    fun snapshot(): AlbumMetadataState = load().copyOf()

    /**
     * Runs with the lock held by its callers. It prefers the cache, then storage, and only when
     * storage returns null does it migrate legacy data at revision 0, writing it before caching
     * it.
     */
    private fun load(): AlbumMetadataState {
        current?.let { return it }
        val stored = storage.read()
        if (stored != null) return stored.copyOf().also { current = it }
        val (favorites, pins) = legacy()
        val migrated = normalized(0L, favorites, pins)
        storage.write(migrated.copyOf())
        current = migrated
        return migrated
    }

    /**
     * mark 0 removes the paths from both lists, 1 makes them favorites and 2 pins them; a non-null
     * expectedRevision must equal the current revision or AlbumMetadataConflict is thrown.
     */
    @Synchronized
    fun mark(paths: Collection<String>, mark: Int, expectedRevision: Long? = null): AlbumMetadataState {
        require(mark in 0..2)
        val selected = paths.toSet()
        return update(expectedRevision) { before ->
            val favorites = before.favorites.toMutableSet()
            val pins = before.pins.toMutableList()
            when (mark) {
                0 -> {
                    favorites.removeAll(selected)
                    pins.removeAll(selected)
                }
                1 -> {
                    favorites.addAll(selected)
                    pins.removeAll(selected)
                }
                2 -> {
                    favorites.removeAll(selected)
                    // New pins go to the end in the order given and existing pins keep their
                    // place, so pins [a,b] with selected {b,c} gives [a,b,c].
                    selected.forEach { if (it !in pins) pins += it }
                }
            }
            favorites to pins
        }
    }

    @Synchronized
    fun favorite(paths: Collection<String>, enabled: Boolean): AlbumMetadataState {
        return update(null) { before ->
            val selected = paths.toSet()
            // Turning favorites off leaves pins untouched, so an unfavorited path ends up neither
            // favorite nor pinned.
            val favorites = if (enabled) before.favorites + selected else before.favorites - selected
            val pins = if (enabled) before.pins.filterNot(selected::contains) else before.pins
            favorites to pins
        }
    }

    @Synchronized
    fun pin(paths: Collection<String>, enabled: Boolean): AlbumMetadataState {
        return update(null) { before ->
            val selected = paths.toSet()
            val favorites = if (enabled) before.favorites - selected else before.favorites
            val pins = if (enabled) {
                before.pins + selected.filterNot(before.pins::contains)
            } else before.pins.filterNot(selected::contains)
            favorites to pins
        }
    }

    @Synchronized
    fun restore(favorites: Set<String>?, pins: List<String>?, replace: Boolean): AlbumMetadataState = update(null) { before ->
        val nextFavorites = if (favorites == null) before.favorites else if (replace) favorites else before.favorites + favorites
        val nextPins = if (pins == null) before.pins else if (replace) pins else before.pins + pins
        nextFavorites to nextPins
    }

    /**
     * Any path for which FolderRenamePaths.rebase returns null is kept as it was.
     */
    @Synchronized
    fun rebase(old: String, new: String): AlbumMetadataState = update(null) { before ->
        before.favorites.map { FolderRenamePaths.rebase(it, old, new) ?: it }.toSet() to
            before.pins.map { FolderRenamePaths.rebase(it, old, new) ?: it }
    }

    private fun update(
        expectedRevision: Long?,
        transform: (AlbumMetadataState) -> Pair<Set<String>, List<String>>
    ): AlbumMetadataState {
        val before = load()
        // Optimistic check: a caller holding an older revision is refused before any transform
        // runs.
        if (expectedRevision != null && expectedRevision != before.revision) throw AlbumMetadataConflict()
        val (favorites, pins) = transform(before.copyOf())
        val candidate = normalized(before.revision, favorites, pins)
        // A change whose normalized state equals the old one writes nothing and keeps the
        // revision.
        if (candidate == before) return before.copyOf()
        check(before.revision < Long.MAX_VALUE) { "Album metadata revision exhausted" }
        val next = candidate.copy(revision = before.revision + 1L)
        try {
            storage.write(next.copyOf())
        } catch (exception: Exception) {
            // Clearing the cache makes the next call re-read storage rather than trust the cached
            // state.
            current = null
            throw exception
        }
        current = next
        return next.copyOf()
    }

    // Pins are de-duplicated and never include a path that is already a favorite.
    private fun normalized(revision: Long, favorites: Set<String>, pins: List<String>): AlbumMetadataState {
        val cleanFavorites = favorites.toSet()
        // Favorites {a} with pins [b,a,b] gives pins [b].
        val cleanPins = pins.distinct().filterNot(favorites::contains)
        return AlbumMetadataState(revision, cleanFavorites, cleanPins)
    }

    /**
     * New collections so callers and the cache never share set or list instances.
     */
    private fun AlbumMetadataState.copyOf() = copy(favorites = favorites.toSet(), pins = pins.toList())
}
