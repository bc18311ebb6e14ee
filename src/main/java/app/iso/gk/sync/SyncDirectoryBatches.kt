/*
 * Validates directory-scoped folder batches and works out the checkpoint changes for one
 * directory. Paths count as direct children only when their parent, taken as the text before the
 * last '/', equals the batch directory, with the empty string meaning the root. Entries hashed the
 * same on both sides become Seen records. Earlier checkpoint paths missing from both sides become
 * removals.
 */
package app.iso.gk.sync

/**
 * Folder checkpoints can be inspected one directory at a time.
 */
internal object SyncDirectoryBatches {
    /**
     * The empty string is the root. Any other directory must pass validPath and have at most 127
     * segments.
     */
    fun valid(directory: String): Boolean =
        directory.isEmpty() ||
            SyncPlan.validPath(directory) &&
            directory.split('/').size < 128

    /**
     * For example, "a/b.txt" is direct for "a", and "b.txt" is direct for "".
     */
    fun direct(path: String, directory: String): Boolean =
        SyncPlan.validPath(path) && path.substringBeforeLast('/', "") == directory

    fun allowed(directory: String, options: SyncOptions): Boolean =
        valid(directory) && options.includesDirectory(directory)

    /**
     * Records entries whose hashes match on both sides and removes previous
     * paths of the same directory that neither side still has.
     */
    fun checkpointChanges(
        previousPaths: Sequence<String>,
        directory: String,
        local: Map<String, SyncPlan.Entry>,
        remote: Map<String, SyncPlan.Entry>,
        skipped: Set<String> = emptySet(),
        includedForRemoval: (String) -> Boolean
    ): CheckpointChanges {
        // Throws IllegalArgumentException if either side holds an entry outside this directory.
        require(
            local.keys.all { direct(it, directory) } &&
                remote.keys.all { direct(it, directory) }
        ) { "Invalid folder batch" }
        val updates = buildMap {
            for ((path, localEntry) in local) {
                // Skips paths that are missing remotely or whose hashes differ. Both sides then
                // have the same content, so the local hash fills both fields of Seen.
                if (path in skipped ||
                    localEntry.hash != remote[path]?.hash
                ) continue
                put(path, SyncPlan.Seen(localEntry.hash, localEntry.hash))
            }
        }
        // Only paths absent from both maps, not skipped, and approved by the caller's predicate
        // are removed.
        val removals = previousPaths.filter { path ->
            direct(path, directory) &&
                path !in skipped &&
                path !in local &&
                path !in remote &&
                includedForRemoval(path)
        }.toSet()
        return CheckpointChanges(updates, removals)
    }

    data class CheckpointChanges(
        val updates: Map<String, SyncPlan.Seen>,
        val removals: Set<String>
    )
}
