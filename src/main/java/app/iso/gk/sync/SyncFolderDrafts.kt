/*
 * Creates and saves new folder-pair drafts in a JSON config. `create` works on a
 * string-round-tripped copy, so it builds a draft from the id `SyncFolders.add` assigns without
 * touching the caller's config. `save` validates the draft and rejects duplicates. It then appends
 * the draft to the folder list and records a pending offer for it under "folderOffers", keyed by
 * the draft id.
 */
package app.iso.gk.sync

import java.io.File
import java.util.UUID
import org.json.JSONObject

object SyncFolderDrafts {
    fun create(cfg: JSONObject, path: String): SyncFolders.Folder {
        val copy = JSONObject(cfg.toString())
        val id = SyncFolders.add(copy, path)
        return SyncFolders.list(copy).first { it.id == id }
    }

    fun save(cfg: JSONObject, draft: SyncFolders.Folder) {
        // A null schedule is allowed; otherwise the hour count must lie in 0 to 24 inclusive.
        require(draft.scheduleHours == null || draft.scheduleHours in 0..24) {
            "Choose 0 to 24 hours"
        }
        check(!draft.received) { "The Cloud device manages shared folders" }
        require(draft.name.trim().isNotEmpty()) { "Enter a folder pair name" }
        require(SyncPlan.Mode.entries.any { it.name == draft.mode }) {
            "Choose a supported sync method"
        }
        require(SyncConnectionChoices.allowsFolderOverride(draft.connection)) {
            "Choose a supported connection"
        }
        val rows = SyncFolders.list(cfg)
        check(rows.none { it.id == draft.id }) { "This folder pair already exists" }
        // Duplicate paths are detected by adding the path to a throwaway copy of the config. If
        // the id that call yields already belongs to an existing row, the pair is rejected without
        // modifying `cfg`.
        val validation = JSONObject(cfg.toString())
        check(SyncFolders.add(validation, draft.path) !in rows.map { it.id }) {
            "This folder pair already exists"
        }
        // The stored row gets a blank `remoteId` and the trimmed name as its display name. Any
        // requested destination travels only in the offer.
        SyncFolders.write(cfg, rows + draft.copy(
            remoteId = "", displayName = draft.name.trim()
        ))
        val offers = cfg.optJSONObject("folderOffers") ?: JSONObject()
        // The default folder is only resolved when the path can match it
        val isDefault = draft.path.endsWith("/obvoTo/obvoTo Sync") &&
            File(draft.path).canonicalFile == SyncFolderRequests.defaultFolder().canonicalFile
        val offer = JSONObject().put("id", draft.id).put("name", draft.name.trim())
            .put("pair", SyncPeers.selected(cfg)).put("default", isDefault)
            .put("auto", draft.enabled).put("tool", draft.tool)
            .put("status", "pending").put("revision", UUID.randomUUID().toString())
        if (draft.remoteId.isNotBlank()) offer.put("requestedDestination", draft.remoteId)
        offers.put(draft.id, offer)
        cfg.put("folderOffers", offers)
    }
}
