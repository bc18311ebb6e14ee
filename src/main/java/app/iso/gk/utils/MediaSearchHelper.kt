package app.iso.gk.utils

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Debounced, off-main-thread name filtering. Each query schedules one filter pass on
 * [Dispatchers.Default] after a short delay; a newer query cancels the pending pass.
 */
class MediaSearchHelper<T> private constructor(
    private val scope: CoroutineScope,
    private val prepare: (String) -> (T) -> Boolean
) {
    /**
     * Wraps a plain two-argument matcher so each pass binds the query once.
     */
    constructor(scope: CoroutineScope, matches: (T, String) -> Boolean) : this(
        scope = scope,
        prepare = { query -> { item -> matches(item, query) } }
    )

    private var job: Job? = null

    fun search(
        items: List<T>,
        query: String,
        predicate: ((T) -> Boolean)? = null,
        onResult: (List<T>) -> Unit
    ) {
        // The previous pass may still be comparing names; abandon it. Cancellation is
        // observed at the delay below and at the chunk boundaries inside the worker.
        job?.cancel()
        // An empty query with no predicate returns every item at once, and the pending pass has
        // already been cancelled.
        val trimmed = query.trim().lowercase()
        if (trimmed.isEmpty() && predicate == null) {
            onResult(items)
            return
        }
        job = scope.launch {
            // 180 ms debounce. A newer query arriving within that window cancels this pass before
            // any filtering starts.
            delay(180L)
            val results = withContext(Dispatchers.Default) {
                // prepare runs once per pass, not per item. An empty query filters by predicate
                // alone.
                val matches = if (trimmed.isEmpty()) null else prepare(trimmed)
                val result = ArrayList<T>()
                items.forEachIndexed { index, item ->
                    // Check for cancellation every 64 items so a superseded pass stops promptly.
                    if (index % 64 == 0) ensureActive()
                    // Items must satisfy the predicate and the name match.
                    if (predicate != null && !predicate(item)) return@forEachIndexed
                    if (matches == null || matches(item)) result.add(item)
                }
                result
            }
            // The pass may have been superseded while comparing; drop its now-stale output.
            ensureActive()
            // Delivered in the scope's context, not on Dispatchers.Default.
            onResult(results)
        }
    }

    /**
     * Drops any pending pass, so its onResult never fires.
     */
    fun cancel() {
        job?.cancel()
        job = null
    }

    companion object {
        /**
         * nameRaw is preferred, and name is used only when it is null.
         */
        fun forMedia(scope: CoroutineScope): MediaSearchHelper<MediaItemObj> =
            forNames(scope) { item -> item.nameRaw ?: item.name }

        fun forAlbums(scope: CoroutineScope): MediaSearchHelper<Album> =
            forNames(scope) { album -> album.name }

        private fun <T> forNames(
            scope: CoroutineScope,
            name: (T) -> String
        ): MediaSearchHelper<T> =
            MediaSearchHelper(
                scope = scope,
                prepare = { query ->
                    val search = NameSearch.prepare(query)
                    val matches: (T) -> Boolean = { item -> search.matches(name(item)) }
                    matches
                }
            )
    }
}
