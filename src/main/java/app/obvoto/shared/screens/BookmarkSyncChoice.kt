package app.obvoto.shared.screens

// Which bookmark list to sync: the tool key and its display label.
enum class BookmarkSyncChoice(val tool: String, val label: String) {
    /**
     * Only tool carries the key string. Editing a label changes display only.
     */
    Favorites("favorites", "Sync Favorites"),
    Pinned("pinned", "Sync Pinned"),
}
