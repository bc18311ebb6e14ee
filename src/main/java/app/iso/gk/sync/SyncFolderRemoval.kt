/*
 * Removes a sync folder and leaves a "removed" record behind for it. A received folder gets an
 * entry in folderRequests under its remote id, and a folder offered from here gets its
 * folderOffers entry marked removed. receive handles a peer's removal offer for the selected pair
 * by deleting any received copy and marking the request removed.
 */
package app.iso.gk.sync

import org.json.JSONException
import org.json.JSONObject

internal object SyncFolderRemoval {
    fun remove(cfg: JSONObject, id: String): Boolean {
        // Returns false when no folder has this id.
        val folder = SyncFolders.list(cfg).find { it.id == id } ?: return false
        if (folder.received) {
            // A received folder with a blank remoteId leaves no request entry and is only dropped
            // from the list.
            if (folder.remoteId.isNotBlank())
                (cfg.optJSONObject("folderRequests") ?: JSONObject().also { cfg.put("folderRequests", it) }).let { requests ->
                    requests.put(folder.remoteId, (requests.optJSONObject(folder.remoteId) ?: JSONObject()
                        .put("id", folder.remoteId).put("pair", SyncPeers.selected(cfg)))
                        .put("status", "removed").put("destination", folder.id))
                }
        } else (cfg.optJSONObject("folderOffers") ?: JSONObject().also { cfg.put("folderOffers", it) }).let { offers ->
            val previous = offers.optJSONObject(id) ?: JSONObject().put("id", id).put("pair", SyncPeers.selected(cfg))
            offers.put(id, previous.put("status", "removed").put("auto", false).put("acceptanceNoticePending", false))
        }
        SyncFolders.write(cfg, SyncFolders.list(cfg).filterNot { it.id == id })
        return true
    }

    @Throws(JSONException::class)
    fun receive(cfg: JSONObject, offer: JSONObject): Boolean {
        // Offers with any other status, or from a pair other than the selected one, are ignored.
        if (offer.optString("status") != "removed" || offer.optString("pair") != SyncPeers.selected(cfg)) return false
        val id = offer.optString("id")
        val owned = SyncFolders.list(cfg).find { it.received && it.remoteId == id }
        val requests = cfg.optJSONObject("folderRequests") ?: JSONObject().also { cfg.put("folderRequests", it) }
        val previous = requests.optJSONObject(id)
        // A repeated removal with no local copy, whose request is already removed, reports no
        // change.
        val changed = owned != null || previous != null && previous.optString("status") != "removed"
        if (owned != null) remove(cfg, owned.id)
        requests.put(id, (requests.optJSONObject(id) ?: JSONObject().put("id", id).put("pair", SyncPeers.selected(cfg)))
            .put("status", "removed"))
        return changed
    }
}
