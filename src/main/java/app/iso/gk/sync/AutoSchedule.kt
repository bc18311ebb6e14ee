/*
 * Builds, from a sync JSON root, a per-peer view of which runnable folders may sync automatically,
 * plus the earliest future cloud-change expiry, after which the view is stale. from walks each
 * peer id, reads that peer's view and keeps only folders listed as runnable. Peer.eligible then
 * returns the automatic subset when the app is open, and otherwise every runnable folder.
 */
package app.iso.gk.sync

import org.json.JSONObject

class AutoSchedule(
    val peers: Map<String, Peer>,
    val pushExpires: Long,
    val validUntil: Long
) {
    class Peer(
        val onOpen: Boolean,
        val folders: Map<String, SyncFolders.Folder>,
        val automatic: Map<String, SyncFolders.Folder>
    ) {
        fun eligible(open: Boolean): Map<String, SyncFolders.Folder> =
            if (open) automatic else folders
    }

    companion object {
        fun from(root: JSONObject): AutoSchedule {
            val now = System.currentTimeMillis()
            // Stays Long.MAX_VALUE when no expiry lies ahead; expiries of now+5000 and now+2000
            // leave now+2000.
            var validUntil = Long.MAX_VALUE
            val peers = LinkedHashMap<String, Peer>()
            for (id in SyncPeers.ids(root)) {
                val view = SyncPeers.view(root, id)
                val cloud = view.optJSONObject("folderCloudChanges")
                for (key in cloud?.keys() ?: emptyList<String>().iterator()) {
                    val expires =
                        cloud?.optJSONObject(key)?.optLong("expires") ?: 0L
                    // Missing expiries read as 0 and, like past ones, are skipped.
                    if (expires > now) {
                        validUntil = minOf(validUntil, expires)
                    }
                }
                val onOpen = SyncPeerControl.enabled(view) && SyncSchedule.whenAppOpens(view)
                val runnable = SyncRunnableFolders.ids(view).toHashSet()
                val folders = SyncFolders.list(view)
                    .filter { it.id in runnable }
                    .associateBy { it.id }
                peers[id] = Peer(
                    onOpen = onOpen,
                    folders = folders,
                    automatic = if (onOpen) {
                        // Drops folders that SyncSchedule.manual reports as manual for this peer.
                        folders.filterKeys { id ->
                            folders[id]?.let { folder -> !SyncSchedule.manual(view, folder) } ?: true
                        }
                    } else {
                        // A peer that does not sync when the app opens gets no automatic folders.
                        emptyMap()
                    }
                )
            }
            // optLong yields 0 when pushExpires is absent.
            return AutoSchedule(peers, root.optLong("pushExpires"), validUntil)
        }
    }
}
