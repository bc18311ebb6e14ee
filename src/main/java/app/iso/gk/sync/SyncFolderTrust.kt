package app.iso.gk.sync

import org.json.JSONObject

// The request clear-text carve-out: admits a pending request for a received, trusted-cloud
// folder from the currently paired peer, before that request's pairing binding exists.
internal object SyncFolderTrust {
    fun allows(cfg: JSONObject, request: JSONObject, folder: SyncFolders.Folder?, active: Boolean): Boolean {
        // A missing folder, an active one, or one not both received and trusted-cloud never
        // qualifies.
        if (folder == null || active || !folder.received || !folder.trustedCloud) return false
        // Without both a peer and a paired host in cfg there is nothing to match against, so the
        // request is refused.
        val peer = cfg.optJSONObject("peer") ?: return false
        val paired = cfg.optJSONObject("pairedHost") ?: return false
        // The paired host must be the same device as the peer, and a blocked peer never
        // rides this carve-out.
        val sameDevice = paired.optString("id") == peer.optString("id") &&
            paired.optString("key") == peer.optString("key")
        if (!sameDevice || SyncUnpair.blocked(cfg, peer.optString("id"))) return false
        // The request must be pending, addressed to this peer, and name this folder by both
        // destination and remote id.
        return request.optString("status") == "pending" && request.optString("pair") == peer.optString("id") &&
            request.optString("destination") == folder.id && request.optString("id") == folder.remoteId &&
            // A request bound to a different destination is not reopened by this carve-out;
            // only an unbound or matching requestedDestination passes.
            (request.optString("requestedDestination").ifBlank { folder.id }) == folder.id
    }
}
