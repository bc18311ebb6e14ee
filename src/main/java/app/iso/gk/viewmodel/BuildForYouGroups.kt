/*
 * Groups media items into one album per year, newest year first, keeping only the first 12 items
 * seen for each year. It checks for coroutine cancellation before each item.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal fun CoroutineScope.buildForYouGroups(source: List<MediaItemObj>): List<Album> {
    val inScopeBuckets = LinkedHashMap<String, MutableList<MediaItemObj>>()
    source.forEach { item ->
        ensureActive()

        val bucketKey = item.year
        val candidates = inScopeBuckets.getOrPut(bucketKey) { mutableListOf() }
        // At most 12 items per year
        if (candidates.size < 12) candidates += item
    }
    // The years are sorted as strings, not numbers. Every album gets id 1.
    return inScopeBuckets.entries
        .sortedByDescending { it.key }
        .map { (year, yearItems) ->
            Album(
                name = year,
                id = 1,
                mediaItems = yearItems,
                mediaCount = yearItems.size
            )
        }
}
