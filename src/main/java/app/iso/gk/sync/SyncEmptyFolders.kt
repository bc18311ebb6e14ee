/*
 * Removes now-empty directories upward from a batch folder and returns how many were removed.
 */
package app.iso.gk.sync

object SyncEmptyFolders {
    fun clean(
        batch: String,
        options: SyncOptions,
        removeIfEmpty: (String) -> Boolean,
    ): Int {
        // The root "" is never removed, and nothing is removed when cleanup is off or subfolders
        // are excluded.
        if (!options.deleteEmpty || options.excludeSubfolders || batch.isEmpty()) return 0
        require(SyncPlan.validPath(batch)) { "Invalid Sync folder batch" }
        if (!options.includesDirectory(batch)) return 0
        var removed = 0
        var current = batch
        // For "a/b/c" it tries "a/b/c", then "a/b", then "a". It stops at the first directory the
        // callback does not remove.
        while (current.isNotEmpty() && removeIfEmpty(current)) {
            removed++
            current = current.substringBeforeLast('/', "")
        }
        return removed
    }
}
