/*
 * Walks the list once, tallying items that pass the filter into photo or video totals.
 */
@file:JvmName("BrowseMediaCountsKt")

package app.obvoto.shared.screens

/** Counts photo vs video entries for [includes], calling [checkActive] every 256 items. */
internal inline fun <T> countBrowseMedia(
    items: List<T>,
    checkActive: () -> Unit,
    includes: (T) -> Boolean,
    isPhoto: (T) -> Boolean,
    isVideo: (T) -> Boolean,
): BrowseMediaCounts {
    var photos = 0
    var videos = 0
    for ((index, item) in items.withIndex()) {
        // Index 0 also triggers the check, so it runs before the first item; 600 items check at 0,
        // 256 and 512.
        if (index % 256 == 0) checkActive()
        if (!includes(item)) continue
        when {
            // An item matching both predicates counts only as a photo, and one matching neither is
            // skipped.
            isPhoto(item) -> photos++
            isVideo(item) -> videos++
        }
    }
    return BrowseMediaCounts(photos = photos, videos = videos)
}
