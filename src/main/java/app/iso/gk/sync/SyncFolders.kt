/*
 * Reads, adds, rewrites, reorders and exports the sync folder list kept inside a JSON config
 * object, and logs sync events into the same object. list turns the stored "folders" rows into
 * Folder values, overlaying any folder request that matches the selected pair, and add and write
 * store rows back. write and reorder keep "root" set to the first folder's path. All methods
 * change the given cfg in place, so later reads of that object see each change.
 */
package app.iso.gk.sync

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SyncFolders {
    /**
     * name falls back to the last path segment when displayName is blank, so "/sdcard/Photos"
     * shows as "Photos".
     */
    data class Folder(
        val id: String,
        val path: String,
        val remoteId: String = "",
        val mode: String = "TWO_WAY",
        val received: Boolean = false,
        val modeKnown: Boolean = true,
        val connection: String = "",
        val enabled: Boolean = true,
        val displayName: String = "",
        val options: SyncOptions = SyncOptions(),
        val useDefaults: Boolean = true,
        val tool: String = "",
        val scheduleHours: Int? = null,
        val nextScheduledAt: Long = 0,
        val trustedCloud: Boolean = false
    ) { val name: String get() = displayName.ifBlank { File(path).name } }

    /**
     * Carries the conflicting folder, so callers can point at the row that blocked the add.
     */
    class Overlap(val folder: Folder, message: String) : IllegalArgumentException(message)

    fun list(cfg: JSONObject): List<Folder> {
        /**
         * With no "folders" array, a nonblank "root" string becomes one folder with id "primary".
         * If "root" is missing too, the result is an empty list.
         */
        val rows = cfg.optJSONArray("folders") ?: return cfg.optString("root")
            .takeIf { it.isNotBlank() }?.let { listOf(Folder("primary", it)) } ?: emptyList()
        val requests = cfg.optJSONObject("folderRequests")
        return (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val request = requests?.let { all ->
                all.keys().asSequence().map { all.getJSONObject(it) }.firstOrNull {
                    it.optString("pair") == SyncPeers.selected(cfg) && it.optString("destination") == row.getString("id") &&
                        it.optString("id", row.optString("remoteId")) == row.optString("remoteId")
                }
            }
            // An accepted request is used as is. Any other request yields its "previous" snapshot,
            // or the request itself when it has none.
            val remote = request?.takeIf { it.optString("status") == "accepted" } ?: request?.optJSONObject("previous") ?: request
            val mode = remote?.optString("mode").orEmpty().ifBlank { row.optString("mode", "TWO_WAY") }
            val connection = remote?.optString("connection").orEmpty().ifBlank { row.optString("connection") }
            val options = remote?.optJSONObject("options") ?: row.optJSONObject("options")
            // Clamped to 0..24, so 30 becomes 24 and -2 becomes 0. A missing or JSON-null value
            // stays null, meaning no schedule.
            val scheduleHours = if (row.has("scheduleHours") && !row.isNull("scheduleHours")) row.optInt("scheduleHours").coerceIn(0, 24) else null
            // Any matching request marks the folder as received and turns useDefaults off.
            // modeKnown then depends only on whether the request carries a mode.
            Folder(
                row.getString("id"), row.getString("path"), row.optString("remoteId"),
                mode, request != null || row.optBoolean("received"), request?.has("mode") ?: row.optBoolean("modeKnown", true),
                connection, row.optBoolean("enabled", true), row.optString("displayName"), SyncOptionsJson.read(options),
                if (request != null) false else row.optBoolean("useDefaults", true),
                row.optString("tool"), scheduleHours,
                row.optLong("nextScheduledAt"),
                row.optBoolean("trustedCloud", false)
            )
        }
    }

    fun add(cfg: JSONObject, path: String): String {
        // canonicalPath resolves ".." and symlinks, so the same folder reached by another spelling
        // returns its existing id instead of being added twice.
        val canonical = File(path).canonicalPath
        val existing = list(cfg)
        existing.firstOrNull { File(it.path).canonicalPath == canonical }?.let { return it.id }
        existing.firstOrNull {
            // The trailing "/" keeps "/data/a" from counting as a parent of "/data/ab".
            canonical.startsWith(File(it.path).canonicalPath + "/") ||
                File(it.path).canonicalPath.startsWith(canonical + "/")
        }?.let {
            val containsExisting = canonical.startsWith(File(it.path).canonicalPath + "/")
            val message =
                if (containsExisting) "This folder is already included inside the configured sync folder:\n${it.path}\n\nManage that folder from Sync → paired device. Subfolders are included automatically."
                else "This folder contains an existing sync folder:\n${it.path}\n\nRemove that folder from sync first if you want to share its parent instead. Removing it from sync keeps your files."
            throw Overlap(it, message)
        }
        // The folder limit is checked only after the duplicate and overlap checks, so re-adding a
        // known folder never reaches it.
        SyncLimits.requireFolder(cfg, DeviceSync.accessAllowed)
        val id = UUID.randomUUID().toString()
        write(cfg, existing + Folder(id, canonical))
        return id
    }

    /**
     * Replaces the whole array. A null scheduleHours is stored as JSON null, which list reads back
     * as null.
     */
    fun write(cfg: JSONObject, rows: List<Folder>) {
        cfg.put("folders", JSONArray(rows.map {
            JSONObject().put("id", it.id).put("path", it.path).put("remoteId", it.remoteId)
                .put("mode", it.mode).put("received", it.received).put("modeKnown", it.modeKnown)
                .put("connection", it.connection).put("enabled", it.enabled).put("displayName", it.displayName)
                .put("options", it.options.json()).put("useDefaults", it.useDefaults)
                .put("tool", it.tool).put("scheduleHours", it.scheduleHours ?: JSONObject.NULL)
                .put("nextScheduledAt", it.nextScheduledAt)
                .put("trustedCloud", it.trustedCloud)
        }))
        // "root" mirrors the first folder, the same single-folder form that list falls back to.
        if (rows.isNotEmpty())
            cfg.put("root", rows.first().path)
        else cfg.remove("root")
    }

    /**
     * Reuses the stored JSON objects as they are. getValue throws if a row's id is not stored, and
     * stored rows left out of the list are dropped.
     */
    fun reorder(cfg: JSONObject, rows: List<Folder>) {
        val source = cfg.optJSONArray("folders") ?: return
        val values = (0 until source.length()).map { source.getJSONObject(it) }.associateBy { it.getString("id") }
        cfg.put("folders", JSONArray(rows.map { values.getValue(it.id) }))
        rows.firstOrNull()?.let { cfg.put("root", it.path) }
    }

    /**
     * index counts every folder in list(cfg), including those that get no order fields.
     */
    fun exported(cfg: JSONObject): JSONArray = JSONArray(list(cfg).mapIndexed { index, folder ->
        JSONObject(SyncFolderWire.destination(folder.id, folder.name, SyncSchedule.effective(cfg, folder), folder.path)).apply {
            // Order fields are sent only for local folders that have no pending cloud step and an
            // accepted offer.
            if (
                !folder.received && !SyncFolderCloud.pending(cfg, folder.id) &&
                    cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)?.optString("status") == "accepted"
            ) {
                put("folderOrderPosition", index)
                put("folderOrderRevision", cfg.optLong("folderOrderRevision"))
            }
        }
    })

    /**
     * Entries are kept newest first and capped at 200: the new entry plus at most 199 older ones.
     */
    fun history(cfg: JSONObject, status: String, folder: String, device: String, count: Int, detail: String) {
        val old = cfg.optJSONArray("history") ?: JSONArray()
        val rows = JSONArray().apply {
            put(JSONObject().put("time", System.currentTimeMillis()).put("status", status)
                .put("folder", folder).put("device", device).put("count", count).put("detail", detail))
            repeat(minOf(old.length(), 199)) { put(old.getJSONObject(it)) }
        }
        cfg.put("history", rows)
    }
}
