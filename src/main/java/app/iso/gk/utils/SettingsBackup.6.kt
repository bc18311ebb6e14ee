package app.iso.gk.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.text.format.Formatter
import androidx.core.net.toUri
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File

/**
 * Backup of settings and tool data: small structured settings are JSON, everything else is JSONL records.
 */
class SettingsBackup(private val app: Context) {
    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"), FAVORITES("Favorites and collections"), PINS("Media and album pins"),
        STARS("Starred split views"), AUTOMATION("Auto-organize rules"), DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"), NOTES("Notes and attachments"),
        TODOS("To-do lists, attachments and reminders"), VOICE("Voice recordings")
    }
    private val mediaProjection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
        MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATE_ADDED)
    private fun MediaItemObj.encode() = JSONObject().apply {
        put("media_uri", uri.toString()); put("display_name", displayName); put("relative_path", folder); put("size", size); put("media_type", mediaType); put("mime_type", mime)
        put("duration", duration); put("date_added", dateAdded); put("date_modified", dateModified)
    }
    /**
     * Restored items get id -1 because they have no live row yet. The folder name is the last
     * segment of relative_path, and an empty segment becomes null.
     */
    private fun JSONObject.decode() = MediaItemObj(-1, optString("media_uri").toUri(), getString("display_name"), optString("relative_path").substringAfterLast('/').takeUnless { it.isEmpty() }, optString("relative_path"),
        getLong("size"), getInt("media_type"), getString("mime_type"), getLong("duration"), getLong("date_added"), getLong("date_modified"))

    inner class Resolver(staged: Staged) : Closeable {
        private val db = DbHelper(Paths.databases(staged.directory))
        private fun q(sql: String, vararg args: Any?) = db.readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray())
        // Only MediaStore URIs get an identity. If the metadata query yields nothing, it falls
        // back to matching by the original URI string. Any other authority returns null, so
        // resolve goes straight to the folder lookup.
        private fun identity(item: MediaItemObj) = when {
            item.uri.authority == MediaStore.AUTHORITY -> CursorUtils.query(app, item.uri, arrayOf(MediaStore.MediaColumns.GENERATION_MODIFIED, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.ORIENTATION)) {
                Triple(it.long(0), it.stringOrNull(1), it.long(2))
            }?.let { "MEDIA_GENERATION" to "${it.first}|${it.second ?: ""}|${it.third}|${item.duration}|${item.size}" } ?: ("ORIGINAL_URI" to item.uri.toString())
            else -> null
        }
        private fun map(kind: String, value: String) = q("SELECT new_uri FROM media_remaps WHERE identity_kind=? AND identity_value=?", kind, value).use { where(it.moveToFirst()) { getString(0).toUri() } }
        // The identity table is checked first. Only after that does it try a plain old_uri remap.
        fun byUri(uri: String) = map("ORIGINAL_URI", uri) ?: q("SELECT new_uri FROM media_remaps WHERE old_uri=?", uri).use { where(it.moveToFirst()) { getString(0).toUri() } }
        fun resolve(item: MediaItemObj): MediaItemObj? {
            // Lookup order is stored remap by original URI, then stored remap by identity, then a
            // live MediaStore search, then folder, name and size heuristics. A remap whose target
            // no longer resolves falls through to the next step.
            map("ORIGINAL_URI", item.uri.toString())?.let { fromUri(it)?.let { found -> return found } }
            val id = identity(item)
            if (id != null) {
                map(id.first, id.second)?.let { fromUri(it)?.let { found -> return found } }
                // The selection filters only on the first '|' segment of the identity. Each
                // candidate row is then confirmed by rebuilding its full identity string and
                // comparing that.
                app.contentResolver.query(MediaStore.Files.getContentUri("external"), mediaProjection, "${id.first}=?",
                    arrayOf(id.second.split('|').first()), null)?.use { c ->
                    while(c.moveToNext()) c.row().let { found -> if (when(id.first){"ORIGINAL_URI"->found.uri==item.uri;"MEDIA_GENERATION"->identity(found)?.second==id.second;"CONTENT_IDENTITY"->"${found.mime}|${found.size}|${found.duration}"==id.second;"MEDIA_STORE_FINGERPRINT"->"${found.mime}|${found.size}|${found.duration}|${found.dateModified}"==id.second;else->false}) return found }
                }
            }
            // Without a saved folder there is nothing to match on, so the item counts as
            // unavailable.
            val bucket = item.folder ?: return null
            // The exact match must be unique. Two candidates give null here and fall through to
            // the looser query without the display name, which also has to be unique.
            val exact = app.contentResolver.query(MediaStore.Files.getContentUri("external"), mediaProjection,
                "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=? AND ${MediaStore.MediaColumns.SIZE}=? AND ${MediaStore.MediaColumns.DURATION} IS ?",
                arrayOf(bucket, item.displayName, item.size.toString(), item.duration.toString()), null)
                ?.use { val r=ArrayList<MediaItemObj>(); while(it.moveToNext()) r+=it.row(); r.singleOrNull() }
            if (exact != null) return exact
            return app.contentResolver.query(MediaStore.Files.getContentUri("external"), mediaProjection,
                "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.SIZE}=? AND ${MediaStore.MediaColumns.DURATION} IS ?",
                arrayOf(bucket, item.size.toString(), item.duration.toString()), null)
                ?.use { val r=ArrayList<MediaItemObj>(); while(it.moveToNext()) r+=it.row(); r.singleOrNull() }
        }
        override fun close() = db.close()
    }

    /**
     * A query exception, a null cursor or an empty cursor all give null.
     */
    private fun fromUri(uri: Uri) = runCatching {
        app.contentResolver.query(uri, mediaProjection, null, null, null)?.use { c ->
            if (!c.moveToFirst()) null else {
                // Column indexes follow mediaProjection: 0 id, 1 name, 2 data, 3 size, 4 type, 5
                // mime, 6 modified, 7 duration, 8 added. Images and videos are rebuilt under their
                // own collection URI, and everything else under the files collection.
                val id=c.getLong(0); val type=c.getInt(4); val collection=when(type){
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO->CursorUtils.getMediaContentUri(type)
                    else->MediaStore.Files.getContentUri("external")}
                // The folder is the parent directory of DATA, and it stays null when DATA is null.
                val data=c.getString(2)?.let{File(it).parent}
                MediaItemObj(id,ContentUris.withAppendedId(collection,id),c.getString(1),data?.substringAfterLast('/'),data,c.getLong(3),type,c.getString(5),c.getLong(7),c.getLong(8),c.getLong(6))
            }
        }
    }.getOrNull()

    /**
     * Runs on the IO dispatcher, and the staged database is closed when the preview finishes.
     */
    suspend fun preview(staged: Staged, categories: Set<Category>) = withContext(Dispatchers.IO) {
        Resolver(staged).use { r ->
            val lines = ArrayList<String>()
            if (Category.FAVORITES in categories) {
                // Different entries can resolve to the same file, so the unique count can be lower
                // than match. For example, 3 entries where 2 resolve to one file gives 2 matched,
                // 1 unavailable, 1 unique and 3 saved entries.
                var match = 0; var unmatched = 0; val paths = HashSet<String>()
                trackedRecords(File(staged.directory, "favorites.jsonl"), "Checking favorites").forEach {
                    val item = r.resolve(it.decode())
                    if (item == null) unmatched++
                    else { match++; paths += item.uri.toString() }
                }
                lines += "Favorites: $match matched · $unmatched unavailable\n${paths.size} unique matched files · ${match + unmatched} saved entries"
            }
            // preferences.json is read even when neither pins nor stars are selected, so it must
            // exist for any preview.
            val prefs = JSONObject(File(staged.directory, "preferences.json").readText())
            if (Category.PINS in categories) {
                // Missing keys at any level default to an empty array.
                val array = JSONArray(prefs.optJSONObject("ordered_pins")?.optJSONObject("media")?.optString("value", "[]") ?: "[]")
                var match = 0
                report("Checking pins", 0L, array.length().toLong())
                for (i in 0 until array.length()) { if (r.byUri(array.getString(i)) != null) match++; report("Checking pins", (i + 1).toLong(), array.length().toLong()) }
                lines += "Pinned media: $match matched · ${array.length() - match} unavailable"
            }
            if (Category.STARS in categories) {
                val array = JSONArray(prefs.optJSONObject("viewer_saved_splits")?.optJSONObject("entries")?.optString("value", "[]") ?: "[]")
                var match = 0
                report("Checking Starred", 0L, array.length().toLong())
                for (i in 0 until array.length()) {
                    // A split counts as matched only when both sides resolve.
                    val p = array.getJSONObject(i); if (r.resolve(p.getJSONObject("left").decode()) != null && r.resolve(p.getJSONObject("right").decode()) != null) match++
                    report("Checking Starred", (i + 1).toLong(), array.length().toLong())
                }
                lines += "Starred splits: $match matched · ${array.length() - match} unavailable"
            }
            if (Category.DUPLICATES in categories) {
                var scans=0; var files=0
                trackedRecords(File(staged.directory, "scans.jsonl"), "Counting saved scan records").forEach {
                    // Records with any other table value are ignored.
                    when(it.getString("table")){"scans"->scans++;"files"->files++}
                }
                lines += "Saved scans: $scans · $files file records. File availability is checked during restore."
            }
            if (Category.FINGERPRINTS in categories) lines += "Fingerprint cache: ${Formatter.formatFileSize(app, File(staged.directory, "fingerprints.jsonl").length())}. Only unchanged file revisions are reused."
            // A manifest without a summary entry for a category shows an empty value.
            for (category in ToolBackup.kinds.keys.filter { it in categories }) lines += "${category.title}: ${JSONObject(File(staged.directory, "manifest.json").readText()).optJSONObject("summary")?.optString(category.name) ?: ""}"
            lines += "Categories: ${categories.joinToString { it.title }}"
            lines += "Merge keeps existing tool records, favorites, pins and collections; selected settings are applied from the backup. Replace replaces only selected categories."
            lines += "Auto-organize will remain off until reviewed. Folder permissions must be granted in this app."
            lines.joinToString("\n\n")
        }
    }

}
