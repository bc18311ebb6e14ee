package app.iso.gk.sync

/**
 * Decides which directories may be created on each side of a sync.
 */
internal object SyncDirectoryCreation {
    const val operation = "createDirectory"

    fun allowsIncoming(mode: SyncPlan.Mode): Boolean = mode == SyncPlan.Mode.TWO_WAY ||
        mode == SyncPlan.Mode.UPLOAD || mode == SyncPlan.Mode.MIRROR_UPLOAD || mode == SyncPlan.Mode.BACKUP

    /**
     * The root "" is always rejected, as is any mode that allows no incoming folders.
     */
    fun requireIncoming(path: String, mode: SyncPlan.Mode, options: SyncOptions) = require(
        allowsIncoming(mode) && !options.deleteEmpty && path.isNotEmpty() && SyncDirectoryBatches.allowed(path, options)
    ) { "Folder is outside the approved Sync policy" }

    data class Plan(val local: List<String> = emptyList(), val remote: List<String> = emptyList())

    /**
     * Directories missing on one side are created there when the mode allows it.
     * Nothing is planned when empty folders are deleted or subfolders are excluded.
     */
    fun plan(mode: SyncPlan.Mode, options: SyncOptions, local: List<String>, remote: List<String>): Plan {
        /**
         * Either option yields an empty plan whatever the mode.
         */
        if (options.deleteEmpty || options.excludeSubfolders) return Plan()
        /**
         * Sets drop duplicate directories from the input lists.
         */
        val localSet = local.toSet(); val remoteSet = remote.toSet()
        /**
         * The first list is created locally from remote-only folders, and the second is created
         * remotely.
         */
        return Plan(
            (if (allowsIncoming(mode.forLocalDevice(true))) remoteSet.filter { it !in localSet && SyncDirectoryBatches.allowed(it, options) } else emptyList()),
            (if (allowsIncoming(mode)) localSet.filter { it !in remoteSet && SyncDirectoryBatches.allowed(it, options) } else emptyList())
        )
    }
}
