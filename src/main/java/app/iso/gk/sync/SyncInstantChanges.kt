/*
 * Provides three things for local edits: a check of whether changed paths overlap a folder, a
 * per-key debounce that releases a change only after 1.5 s without a newer one, and name-based
 * filters for which files and directories take part.
 */
package app.iso.gk.sync

// Paths under /private/var/ are compared without the /private prefix.
private fun String.syncLocalEditTouchesFolderNormalized(): String {
    var path = this
    // For example, "/private/var/a/" becomes "/var/a".
    if (path.startsWith("/private/var/")) path = path.removePrefix("/private")
    return path.trimEnd('/')
}

internal fun syncLocalEditTouchesFolder(root: String, paths: Collection<String>): Boolean {
    val folder = root.syncLocalEditTouchesFolderNormalized()
    if (!folder.startsWith('/')) return false
    // A path matches if it equals the folder, lies inside it, or contains it. With root "/a/b",
    // "/a" and "/a/b/c" match, but "/a/bc" does not.
    return paths.asSequence()
        .map(String::syncLocalEditTouchesFolderNormalized)
        .filter { it.startsWith('/') }
        .any { changed -> changed == folder || changed.startsWith("$folder/") || folder.startsWith("$changed/") }
}

internal class SyncInstantChanges<Key : Any> {
    internal class Change(internal val at: Long)

    private val pending = LinkedHashMap<Key, Change>()

    fun changed(key: Key, now: Long) {
        /**
         * A repeat change replaces the entry, which restarts its quiet period.
         */
        pending[key] = Change(now)
    }

    fun retain(keys: Set<Key>) {
        pending.keys.retainAll(keys)
    }

    fun ready(key: Key, now: Long): Change? {
        val change = pending[key] ?: return null
        // With at=1000, now=2500 is ready. A timestamp later than now is never ready.
        return change.takeIf { now >= it.at && now - it.at >= quietMillis }
    }

    fun consume(key: Key, change: Change): Boolean {
        // Identity check: if changed() replaced the entry after ready() returned it, the old
        // Change is not consumed, and the newer edit waits out its own quiet period.
        if (pending[key] !== change) return false
        pending.remove(key)
        return true
    }

    companion object {
        const val quietMillis = 1_500L

        fun includesFile(path: String, options: SyncOptions): Boolean =
            SyncPlan.validPath(path) && path.split('/').none { ignoredName(it) } && options.includes(path)

        fun includesDirectory(path: String, options: SyncOptions): Boolean =
            SyncDirectoryBatches.allowed(path, options) && path.split('/').none { ignoredName(it) }

        fun ignoredName(name: String): Boolean =
            name == ".nomedia" || name.startsWith(".obvoto-sync")
    }
}
