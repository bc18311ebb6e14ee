/*
 * Reads the sync config to decide which of the selected peer's folders may run, and otherwise
 * which message explains why none can. unavailableMessage tests causes in a fixed order: peer
 * control off, a pending offer or request, enabled folders whose categories are all off, then a
 * generic fallback. ids builds one SyncRunEligibility.Mapping per folder and leaves the final
 * filtering to SyncRunEligibility.ids. Both look up sending folders in "folderOffers" by local id
 * and received folders in "folderRequests" by remote id.
 */
package app.iso.gk.sync

import java.io.File

import org.json.JSONObject

object SyncRunnableFolders {
    fun unavailableMessage(
        cfg: JSONObject,
        requested: List<String>? = null,
    ): String {
        if (!SyncPeerControl.enabled(cfg)) {
            return "Sync with this device is off. Enable it on this device’s folder screen."
        }
        // A null request considers every folder; otherwise only the listed ids are checked.
        val wanted = requested?.toSet()
        val candidates = SyncFolders.list(cfg).filter { wanted == null || it.id in wanted }
        // A pending offer or request has not been accepted by the destination yet.
        val waiting = candidates.any { folder ->
            val offer = if (folder.received) {
                cfg.optJSONObject("folderRequests")?.optJSONObject(folder.remoteId)
            } else {
                cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
            }
            offer?.optString("status") == "pending"
        }
        if (waiting) {
            return "Changes are waiting for destination acceptance. Review the folder invitation on the receiving device."
        }
        val enabledFolders = candidates.filter { it.enabled }
        // This applies only when some candidate is enabled; with none enabled the method falls
        // through to the generic message.
        if (enabledFolders.isNotEmpty() && enabledFolders.none {
                SyncCategories.folderEnabled(cfg, it.tool)
            }
        ) {
            return "Turn on a Sync category for this device before running this folder."
        }
        return "No active syncs for this device."
    }

    /**
     * Returns the ids of the selected peer's folders that may run now. With
     * [checkPaths], each local path must still be a readable directory.
     */
    fun ids(
        cfg: JSONObject,
        requested: List<String>? = null,
        inFlight: Set<SyncRunEligibility.Key> = emptySet(),
        checkPaths: Boolean = false,
    ): List<String> {
        if (!SyncPeerControl.enabled(cfg)) return emptyList()
        val peer = SyncPeers.selected(cfg)
        if (SyncUnpair.blocked(cfg, peer)) return emptyList()
        val categories = SyncCategories.selection(cfg)
        val mappings = SyncFolders.list(cfg).map { folder ->
            val status = if (!folder.received) {
                cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
                    ?.takeIf { it.optString("pair") == peer }
                    ?.optString("status")
            } else {
                cfg.optJSONObject("folderRequests")?.optJSONObject(folder.remoteId)
                    ?.takeIf {
                        it.optString("pair") == peer
                            && it.optString("destination") == folder.id
                    }
                    ?.optString("status")
            }.orEmpty()
            val syncAble = folder.modeKnown
                && SyncRunEligibility.supportsMode(folder.mode)
                && !SyncFolderCloud.pending(cfg, folder.id)
                && File(folder.path).isAbsolute
            // Paths are probed only for folders that are otherwise valid and only when checkPaths
            // is set; a failure from canonicalFile counts as unreadable.
            val stillReadable = !syncAble || !checkPaths || runCatching {
                File(folder.path).canonicalFile.let { it.isDirectory && it.canRead() }
            }.getOrDefault(false)
            SyncRunEligibility.Mapping(
                peerId = peer,
                id = folder.id,
                remoteId = folder.remoteId,
                enabled = folder.enabled,
                consent = status.orEmpty(),
                valid = syncAble && stillReadable,
                categoryEnabled = categories.folderEnabled(folder.tool),
            )
        }
        return SyncRunEligibility.ids(peer, mappings, requested, inFlight)
    }
}
