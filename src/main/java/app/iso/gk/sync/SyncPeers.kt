/*
 * Keeps several paired devices in one config object. The selected device's per-pair fields sit at
 * top level, and every other device's fields are stored as a record under "peers". checkpoint
 * saves the top-level fields into the selected record, and select swaps another record in. view
 * merges the shared keys with one device's fields into a detached copy. update and add check their
 * input before writing anything, so a failed check leaves the config unchanged.
 */
package app.iso.gk.sync

import org.json.JSONArray
import org.json.JSONObject

object SyncPeers {
    /**
     * These keys belong to one pair, and every other top-level key is shared by all pairs.
     */
    private val scoped = setOf(
        "viewOnlyFolders", "peerSyncEnabled", "syncWhenAppOpensOverride", "folderOrderRevision", "receivedFolderOrderRevision", "folderCloudChanges", "folderCloudEpochs",
        "contentCategories", "peer", "pairedHost", "host", "folders", "root", "mode", "deleteSync", "allowDelete", "folderOffers", "folderRequests",
        "remoteFolders", "baseline", "last", "lastCount", "history",
    )

    /**
     * Keys with this prefix are per-pair as well.
     */
    private fun scoped(key: String) = key in scoped || key.startsWith("folderBaseline:")
    // Null while the cloud role of the current peer is still unknown; a confirmed pending invite for it counts as local cloud.
    fun localCloud(cfg: JSONObject): Boolean? = cfg.optJSONObject("peer")?.let {
        if (it.has("localCloud")) it.getBoolean("localCloud")
        else if (cfg.optJSONObject("pairInvite")?.optString("id") == it.optString("id") &&
            cfg.optJSONObject("pairPending")?.optBoolean("confirmed") == true) true else null
    }
    /**
     * Stores the local role only once, as the opposite of the remote side's role. It returns true
     * only when the role was newly stored.
     */
    fun learnCloud(cfg: JSONObject, remoteCloud: Boolean): Boolean {
        if (localCloud(cfg) != null) return false
        cfg.getJSONObject("peer").put("localCloud", !remoteCloud)
        return true
    }
    fun selected(cfg: JSONObject) = cfg.optJSONObject("peer")?.optString("id").orEmpty()
    fun ids(cfg: JSONObject): List<String> {
        val records = cfg.optJSONObject("peers")?.keys()?.asSequence()?.toList().orEmpty()
        // The selected id is added in case it has no record yet, and distinct drops it again when
        // it does.
        val selected = selected(cfg).takeIf { it.isNotBlank() }.let(::listOfNotNull)
        val available = (records + selected).distinct()
        val savedOrder = cfg.optJSONArray("peerOrder")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
        return SyncSavedOrder.restore(available, savedOrder)
    }

    fun reorder(cfg: JSONObject, ordered: List<String>) {
        SyncSavedOrder.requireSameEntries(ids(cfg), ordered, "Device")
        cfg.put("peerOrder", JSONArray(ordered))
    }

    fun views(cfg: JSONObject) = ids(cfg).map { view(cfg, it) }

    private fun snapshot(cfg: JSONObject): JSONObject = JSONObject().also { result ->
        cfg.keys().asSequence().filter(::scoped).forEach { result.put(it, cfg.get(it)) }
    }

    /**
     * Keys are copied into a list first, so removal does not happen while iterating the key set.
     */
    private fun clear(cfg: JSONObject) = cfg.keys().asSequence().filter(::scoped).toList().forEach(cfg::remove)

    private fun records(cfg: JSONObject) = cfg.optJSONObject("peers") ?: JSONObject().also { cfg.put("peers", it) }

    fun checkpoint(cfg: JSONObject) {
        val id = selected(cfg)
        if (id.isNotBlank()) records(cfg).put(id, snapshot(cfg))
    }

    fun view(cfg: JSONObject, id: String): JSONObject {
        require(id in ids(cfg)) { "Device is no longer paired" }
        val effective = JSONObject()
        cfg.keys().forEach { if (it != "peers" && !scoped(it)) effective.put(it, cfg.get(it)) }
        val identityMatches = selected(cfg) == id
        // The selected pair's live fields are at top level, and its stored record may be stale
        // until checkpoint runs.
        val scopedFields = if (identityMatches) snapshot(cfg) else cfg.getJSONObject("peers").getJSONObject(id)
        scopedFields.keys().forEach { if (scoped(it)) effective.put(it, scopedFields.get(it)) }
        // Round-tripping through a string detaches the result, so edits made by callers never
        // reach cfg.
        return JSONObject(effective.toString())
    }

    fun select(cfg: JSONObject, id: String) {
        // The view is built before anything changes, so an unknown id fails with cfg untouched.
        // Because it is a detached copy, it survives the clear below.
        val next = view(cfg, id)
        checkpoint(cfg)
        clear(cfg)
        snapshot(next).keys().forEach { cfg.put(it, snapshot(next).get(it)) }
    }

    fun update(cfg: JSONObject, id: String, change: (JSONObject) -> Unit) {
        val working = view(cfg, id)
        val before = SyncFolders.list(working).size
        change(working)
        // For example, if another pair holds one folder and this change adds a first folder here,
        // 1 + 1 = 2 fails the check before anything is written back.
        if (!DeviceSync.accessAllowed && SyncFolders.list(working).size > before) {
            // Without access, all pairs together may hold at most one folder.
            val others = views(cfg).filter { selected(it) != id }.sumOf { SyncFolders.list(it).size }
            check(others + SyncFolders.list(working).size <= 1) { "Free sync supports one folder pair total. Upgrade to Pro to add more." }
        }
        require(selected(working) == id) { "Pair identity cannot change during a folder update" }
        // Only the selected pair also mirrors its fields at top level. The record is written in
        // either case.
        if (selected(cfg) == id) {
            clear(cfg)
            snapshot(working).keys().forEach { cfg.put(it, snapshot(working).get(it)) }
        }
        records(cfg).put(id, snapshot(working))
    }

    fun add(cfg: JSONObject, peer: JSONObject, host: JSONObject) {
        val id = peer.getString("id")
        require(host.getString("id") == id && host.getString("key") == peer.getString("key")) { "Pair confirmation does not match" }
        check(id !in ids(cfg)) { "This device relationship is already paired" }
        val deviceId = peer.optString("deviceId").takeIf { it.isNotBlank() }
        // Compares device ids across every pair's view, so the same device under a different pair
        // id is refused.
        if (deviceId != null) check(views(cfg).none { it.optJSONObject("peer")?.optString("deviceId") == deviceId }) { "This device is already paired" }
        SyncLimits.requireDevice(cfg)
        checkpoint(cfg)
        records(cfg).put(id, JSONObject().put("peer", peer).put("pairedHost", host).put("folders", JSONArray()))
        // The new pair becomes current only when no pair is selected.
        if (selected(cfg).isBlank()) select(cfg, id)
    }

    fun remove(cfg: JSONObject, id: String) {
        require(id in ids(cfg))
        checkpoint(cfg)
        records(cfg).remove(id)
        if (selected(cfg) == id) {
            // After clearing, selected is blank. ids then no longer lists the removed pair, and
            // the checkpoint inside select writes nothing.
            clear(cfg)
            ids(cfg).firstOrNull()?.let { select(cfg, it) }
        }
    }
}
