package app.iso.gk.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Processes [items] in consecutive windows of [width]. Items of a window are transformed
 * concurrently on [dispatcher], then committed one by one in their original order.
 */
suspend fun <I, O> orderedWorkWindows(
    items: List<I>,
    width: Int,
    dispatcher: CoroutineDispatcher,
    beforeWindow: suspend () -> Unit,
    transform: suspend (I) -> O,
    commit: suspend (I, O) -> Unit,
) {
    require(width > 0)
    var offset = 0

    while (offset < items.size) {
        beforeWindow()
        coroutineScope {
            val window = items.subList(offset, minOf(offset + width, items.size))
            // Every transform of a window starts before any commit, and awaiting in index order
            // keeps commits in input order even when later items finish first.
            val pending = window.map { async(dispatcher) { transform(it) } }
            for (index in window.indices) {
                commit(window[index], pending[index].await())
            }
        }
        offset += width
    }
}
