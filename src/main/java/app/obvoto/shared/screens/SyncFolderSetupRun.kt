package app.obvoto.shared.screens

/**
 * The folders with their own run in the active sync session, bound to one
 * endpoint ([peer]).
 */
data class SyncFolderSetupRun(val peer: String, val folderIds: List<String>) {
    companion object {
        /**
         * Starts from the active run, otherwise the first queued run that has a
         * folder. Only runs on that same endpoint are captured, and only their
         * distinct folders. Null when no such run exists or no folder is found.
         */
        fun capture(active: SyncRunTarget?, queued: Collection<SyncRunTarget>): SyncFolderSetupRun? {
            // An active run wins even with a null folder, and its peer still decides which queued
            // runs count.
            val first = active ?: queued.firstOrNull { it.folder != null } ?: return null
            // The starting run goes first so its folder leads, and distinct drops its queued
            // repeat.
            val folders = (listOf(first) + queued)
                .filter { it.peer == first.peer }
                .mapNotNull { it.folder }
                .distinct()
            return SyncFolderSetupRun(peer = first.peer, folderIds = folders).takeIf { it.folderIds.isNotEmpty() }
        }
    }
}
