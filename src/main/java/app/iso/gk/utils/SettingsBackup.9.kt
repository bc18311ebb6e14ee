package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.withTransaction
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.NotesRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SettingsBackup(internal val app: Context) {
    internal val db: GalleryDatabase
    private val tools: () -> NotesRepository
    private val preferenceFiles: Map<Category, List<String>>
    private val forbiddenSettings: Set<String>

    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"), FAVORITES("Favorites and collections"), PINS("Media and album pins"),
        STARS("Starred split views"), AUTOMATION("Auto-organize rules"), DUPLICATES("Saved duplicate scans and history"), FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"), TODOS("To-do lists, attachments and reminders"), VOICE("Voice recordings")
    }

    /**
     * Restores the staged backup for the chosen categories. With replace set, current data is
     * cleared before writing; otherwise it is merged. With rollback set, stored ids and URIs are
     * written as they are instead of being matched to current media. Returns the summary shown to
     * the user.
     */
    internal suspend fun apply(staged: Staged, categories: Set<Category>, replace: Boolean, rollback: Boolean): String =
        Resolver(staged).use { resolver ->
            fun resolve(item: MediaItemObj): MediaItemObj? =
                if (rollback) item else item.uri?.let { resolver.byUri(it.toString()) }
            val favoriteChanges = HashMap<String, Boolean>()
            if (Category.FAVORITES in categories) db.withTransaction {
                restoreFavorites(replace, staged, favoriteChanges, rollback, resolver)
            }
            report("Restoring settings, pins and Starred")
            val root = JSONObject(File(staged.directory, "preferences.json").readText())
            // These two files are never written by this loop, even when their category is
            // selected.
            val groups = preferenceFiles.filterKeys { it in categories }.values.flatten()
                .filterNot { it == "duplicate_done" || it == "duplicate_seen" }
            // Identifies a split by both URIs and orientation. Fraction is ignored, so splits that
            // differ only in fraction count as one.
            fun JSONObject.fingerprint() =
                "${getJSONObject("left").getString("uri")}|${getJSONObject("right").getString("uri")}|${getBoolean("stacked")}"
            groups.forEach { filename ->
                val source = root.optJSONObject(filename) ?: return@forEach
                val target = prefs(filename); val editor = target.edit()
                // Protected keys survive the wipe and are also skipped on import below, so they
                // keep their current values.
                if (replace) target.all.keys.filterNot {
                    (filename == "Settings" && it in forbiddenSettings) ||
                        (filename == "album_favorites" && it == "keys") ||
                        (filename == "ordered_pins" && it == "albums")
                }.forEach(editor::remove)
                source.keys().forEach { sourceKey ->
                    if (filename == "album_favorites" && sourceKey == "keys") return@forEach
                    if (filename == "ordered_pins" && sourceKey == "albums") return@forEach
                    if (filename == "Settings" && sourceKey in forbiddenSettings) return@forEach
                    var key = sourceKey
                    val entry = source.getJSONObject(key)
                    var value = entry.get("value")
                    if (filename == "Settings" && key.startsWith("VideoAbLoop_")) {
                        val oldId = key.removePrefix("VideoAbLoop_").toLongOrNull() ?: return@forEach
                        // Remaps the id inside the key, for example VideoAbLoop_42 becomes
                        // VideoAbLoop_<current id>. The entry is dropped when 42 no longer
                        // resolves or the suffix isn't a number.
                        key = "VideoAbLoop_${if (rollback) oldId else resolver.byId(oldId)?.id ?: return@forEach}"
                    }
                    if (filename == "video_resume_positions" && !rollback) {
                        // Resume keys are hashes of URIs, so they are rebuilt from the current
                        // URI. With rollback the stored key is kept.
                        key = hash(resolver.byResume(sourceKey)?.uri?.toString() ?: return@forEach)
                    }
                    if (filename == "Settings" && sourceKey in setOf("HiddenMediaIds", "ExcludedMediaIds")) {
                        val array = value as JSONArray
                        // Ids that fail to parse or no longer resolve are silently dropped from
                        // the list.
                        value = JSONArray((0 until array.length()).mapNotNull {
                            array.getString(it).toLongOrNull()
                                ?.let { oldId -> if (rollback) oldId else resolver.byId(oldId)?.id }
                                ?.toString()
                        })
                    }
                    if (filename == "ordered_pins" && sourceKey in setOf("media", "media_with_recycled")) {
                        val array = JSONArray(value.toString())
                        value = JSONArray((0 until array.length()).mapNotNull { index ->
                            if (rollback) array.getString(index) else resolver.byUri(array.getString(index))?.uri?.toString()
                        }).toString()
                    }
                    if (filename == "viewer_saved_splits" && sourceKey == "entries") {
                        val source = JSONArray(value.toString())
                        val splits = JSONArray()
                        for (i in 0 until source.length()) {
                            val item = source.getJSONObject(i)
                            val left = resolve(decode(item.getJSONObject("left"))) ?: continue
                            val right = resolve(decode(item.getJSONObject("right"))) ?: continue
                            splits.put(JSONObject().put("left", media(left)).put("right", media(right))
                                .put("fraction", item.getDouble("fraction").coerceIn(.25, .75))
                                .put("stacked", item.getBoolean("stacked")))
                        }
                        // Incoming splits come first. Existing ones are appended only when their
                        // fingerprint isn't already present.
                        if (!replace) {
                            val existing = JSONArray(target.getString(key, "[]"))
                            val seen = HashSet<String>()
                            for (i in 0 until splits.length()) seen.add(splits.getJSONObject(i).fingerprint())
                            for (i in 0 until existing.length()) {
                                val item = existing.getJSONObject(i)
                                if (seen.add(item.fingerprint())) splits.put(item)
                            }
                        }
                        value = splits.toString()
                    }
                    // Outside rollback, only rules and interval_minutes are restored from this
                    // file.
                    if (!rollback && filename == "auto_organize" && key != "rules" && key != "interval_minutes") return@forEach
                    if (filename == "auto_organize" && key == "rules") {
                        // Restored rules start disabled unless rolling back.
                        val incoming = JSONArray(value.toString())
                        // Keyed by id, so an incoming rule replaces an existing one with the same
                        // id but keeps its earlier position. Rules failing isBasic are dropped
                        // from both sides.
                        val saved = LinkedHashMap<String, JSONObject>()
                        if (!replace) {
                            val existing = JSONArray(target.getString(key, "[]"))
                            for (i in 0 until existing.length()) {
                                val item = existing.getJSONObject(i)
                                if (LegacyOrganizerRulePolicy.isBasic(item.optInt("autoMatchLength"), item.optString("autoMatchProfile")))
                                    saved[item.getString("id")] = item
                            }
                        }
                        for (i in 0 until incoming.length()) {
                            val item = incoming.getJSONObject(i); if (!rollback) item.put("enabled", false)
                            if (LegacyOrganizerRulePolicy.isBasic(item.optInt("autoMatchLength"), item.optString("autoMatchProfile")))
                                saved[item.getString("id")] = item
                        }
                        value = JSONArray(saved.values.toList()).toString()
                    }
                    if (filename == "created_albums" && key == "directories" && !replace) {
                        val existing = JSONArray(target.getString(key, "[]"))
                        val incoming = JSONArray(value.toString())
                        val saved = LinkedHashMap<String, JSONObject>()
                        // Keyed by path. Incoming entries overwrite existing ones with the same
                        // path.
                        repeat(existing.length()) { saved[existing.getJSONObject(it).getString("path")] = existing.getJSONObject(it) }
                        repeat(incoming.length()) { saved[incoming.getJSONObject(it).getString("path")] = incoming.getJSONObject(it) }
                        value = JSONArray(saved.values.toList()).toString()
                    }
                    // Existing pins keep their order, and new ones are appended. For example,
                    // [a,b] plus [b,c] gives [a,b,c].
                    if (!replace && filename == "ordered_pins") {
                        val existing = JSONArray(target.getString(key, "[]"))
                        val incoming = JSONArray(value.toString())
                        value = JSONArray((List(existing.length()) { existing.getString(it) } +
                            List(incoming.length()) { incoming.getString(it) }).distinct()).toString()
                    }
                    // An unknown type throws, so this file's edits are never committed and the
                    // restore stops.
                    when (entry.getString("type")) {
                        "string" -> editor.putString(key, value.toString())
                        "int" -> editor.putInt(key, (value as Number).toInt())
                        "set" -> {
                            val array = value as JSONArray
                            val items = List(array.length()) { array.getString(it) }.toMutableSet()
                            // When merging, the stored set becomes the union of current and
                            // incoming items.
                            if (!replace) items.addAll(target.getStringSet(key, emptySet()) ?: emptySet())
                            editor.putStringSet(key, items)
                        }
                        "long" -> editor.putLong(key, (value as Number).toLong())
                        "boolean" -> editor.putBoolean(key, value as Boolean)
                        "float" -> editor.putFloat(key, (value as Number).toFloat())
                        else -> error("Unsupported preference type")
                    }
                }
                // commit is synchronous. A failed write aborts the restore instead of continuing
                // silently.
                check(editor.commit()) { "Could not save $filename" }
            }
            AlbumMetadataBackup.restore(app, root, Category.FAVORITES in categories, Category.PINS in categories, replace)
            if (Category.DUPLICATES in categories) restoreDuplicates(staged, resolver, replace, rollback)
            if (Category.FINGERPRINTS in categories) {
                val cache = DuplicateFingerprintCache.get(app); val writable = cache.writableDatabase
                writable.beginTransaction()
                try {
                    // With replace set, the table is emptied inside the same transaction, so a
                    // failure later restores the old rows.
                    if (replace) writable.delete("prints", null, null)
                    trackedRecords(File(staged.directory, "fingerprints.jsonl"), "Restoring fingerprints").forEach { record ->
                        val value = record.getJSONObject("values"); val oldUri = value.getString("uri")
                        // A "media:" reference carries a numeric id after the colon. A non-numeric
                        // id throws and rolls back the transaction.
                        val current = if (oldUri.startsWith("media:")) resolver.byId(oldUri.substringAfter(':').toLong())
                            else resolver.byUri(oldUri)
                        // A fingerprint whose revision differs from the current media's revision
                        // would be stale, so it is skipped.
                        if (current == null || cache.revision(current) != value.getString("revision")) return@forEach
                        writable.insertWithOnConflict("prints", null, ContentValues().apply {
                            put("uri", cache.key(current.uri)); put("revision", value.getString("revision"))
                            put("value", value.getString("value"))
                        }, if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE)
                    }
                    // Without this call, endTransaction rolls back every insert above.
                    writable.setTransactionSuccessful()
                } finally { writable.endTransaction() }
            }
            ToolBackup.kinds.keys.filter { it in categories }.forEach {
                report("Restoring ${it.title}")
                ToolBackup.restore(app, staged.directory, it, replace, tools())
            }
            report("Finishing restore")
            AutoOrganizeSchedule.sync(app)
            // finishRestore runs on the main thread.
            withContext(Dispatchers.Main) { finishRestore(categories) }
            val missing = resolver.missing
            "Restore complete. $missing unavailable media references were skipped. Reopen obvoTo to apply language and layout changes."
        }

}
