package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

// Bounded LRU of media items keyed by string; in access order, the least
// recently used entry is evicted once the map holds more than 512.
private class MediaItemLruCache : LinkedHashMap<String, MediaItemObj>(512, 0.75f, true) {
    /**
     * Returning true after each insert drops the eldest, capping size at 512.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MediaItemObj>?) = size > 512
}
