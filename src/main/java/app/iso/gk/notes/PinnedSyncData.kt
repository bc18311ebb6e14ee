/*
 * Syncs one profile's pinned folders and files by giving each pin a stable UUID, kept in a
 * per-profile JSON map of key, folder flag, name and path. snapshot turns the current pins into
 * outgoing records and records their ids. apply takes a received record, copies its attachment
 * into the profile's import directory and pins the copy. wasRemoved and remove map ids back to
 * pin-store entries. The map is loaded once per instance and rewritten whole through an AtomicFile
 * after each change.
 */
package app.iso.gk.notes

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.ProfileSecurity
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PinnedSyncData(private val context: Context, private val profile: String) {
    private val file = stateFile(context, profile)
    /**
     * Read once here, so saves made later by another instance for the same profile are not seen
     * and get overwritten by this instance's next save.
     */
    private val state = readState(context, profile)

    /**
     * Every mutating path calls this first. It throws unless backups are writable and this profile
     * is both the active one and authorized.
     */
    private fun writable() {
        BackupReadOnly.requireWritable()
        check(GalleryProfiles.active(context).id == profile && ProfileSecurity.authorized(context, profile)) {
            "Open the Pinned profile to sync it"
        }
    }

    /**
     * The whole map is rewritten each time. On failure failWrite drops the partial output and the
     * error is rethrown to the caller.
     */
    private fun save() {
        file.baseFile.parentFile!!.mkdirs()
        val out = file.startWrite()
        runCatching { out.write(state.toString().toByteArray()); file.finishWrite(out) }
            .onFailure { file.failWrite(out); throw it }
    }

    // Reuses the id already recorded for this pin (or makes a new one) and refreshes its stored row.
    private fun identity(key: String, folder: Boolean, name: String, path: String): String {
        // The match needs both key and folder flag, so the same key pinned as a file and as a
        // folder gets two ids.
        val id = state.keys().asSequence().firstOrNull {
            val row = state.getJSONObject(it); row.optString("key") == key && row.optBoolean("folder") == folder
        } ?: UUID.randomUUID().toString()
        state.put(id, JSONObject().put("key", key).put("folder", folder).put("name", name).put("path", path))
        return id
    }

    fun snapshot(): JSONArray {
        // Folders are added before files. A file with no recorded location aborts the whole
        // snapshot before anything is saved.
        writable(); val out = JSONArray(); val scope = GalleryProfiles.scope(context)
        PinStore.migrateAlbums(context).forEach { out.snapshotAdd(scope, it, it, true) }
        val locations = PinStore.mediaLocations(context)
        PinStore.media(context).forEach { out.snapshotAdd(scope, it, locations[it] ?: error("Pinned file location is unavailable"), false) }
        save(); return out
    }
    private fun JSONArray.snapshotAdd(scope: Set<String>?, key: String, path: String, folder: Boolean) {
        // For files the scope is checked against the parent directory. Items outside the scope are
        // still sent if they came from this profile's import root.
        if (!GalleryProfiles.allows(scope, if (folder) path else File(path).parent) && !isImportedFor(context, profile, path)) return
        // Requiring the canonical path to equal the absolute path rejects paths that resolve
        // through symbolic links.
        val source = File(path); check(source.exists() && source.canonicalFile == source.absoluteFile) { "Pinned item unavailable: ${source.name}" }
        check(if (folder) source.isDirectory else source.isFile)
        val id = identity(key, folder, source.name, path)
        // The record and its single attachment share one id. Folders carry a path and files a file
        // URI.
        put(JSONObject().put("id", id).put("kind", "pinned").put("entity", if (folder) "folder" else "file").put("name", source.name).put("attachments", JSONArray().put(JSONObject().put("id", id).put("kind", if (folder) "folder" else "file").put("name", source.name).apply { if (folder) put("path", path) else put("uri", Uri.fromFile(source).toString()) })))
    }
    /**
     * An unknown id returns false, so it is never reported as removed.
     */
    fun wasRemoved(id: String): Boolean { val row = state.optJSONObject(id) ?: return false; return !(if (row.getBoolean("folder")) PinStore.migrateAlbums(context) else PinStore.media(context)).contains(row.getString("key")) }
    /**
     * Folders are unpinned through updateAlbums with false, and files through purgeMedia.
     */
    fun remove(id: String) { writable(); val row = state.optJSONObject(id) ?: return; if (row.getBoolean("folder")) PinStore.updateAlbums(context, listOf(row.getString("key")), false) else PinStore.purgeMedia(context, listOf(row.getString("key")), true) }

    suspend fun apply(record: JSONObject) {
        writable()
        // The id must parse as a UUID because it becomes a directory name under the import root.
        val id = record.getString("id"); require(runCatching { UUID.fromString(id) }.isSuccess)
        val folder = when (record.getString("entity")) { "folder" -> true; "file" -> false; else -> error("Invalid pinned item") }
        val attachments = record.getJSONArray("attachments"); require(attachments.length() == 1)
        val source = File(attachments.getJSONObject(0).getString("path")); require(if (folder) source.isDirectory else source.isFile)
        // These checks keep the name to a single path segment with no separators or control
        // characters.
        val name = record.getString("name"); require(name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it.isISOControl() })
        // The source file or folder name must be exactly 64 lowercase hex characters.
        require(source.name.matches(Regex("[0-9a-f]{64}")))
        // Layout: import root, then the id, then the source name, then the received name.
        val dir = File(importRoot(context, profile), "$id/${source.name}"); val target = File(dir, name)
        require(target.canonicalFile == target.absoluteFile)
        // An existing target is reused, so applying the same record again does not copy again.
        if (!target.exists()) {
            // The copy is made under a temporary name and renamed in, so the target never shows a
            // partial copy. The finally block deletes whatever temporary copy is left over.
            check(dir.isDirectory || dir.mkdirs()); val temporary = File(dir, ".import-${UUID.randomUUID()}")
            try {
                if (folder) check(source.copyRecursively(temporary)) else source.copyTo(temporary)
                check(temporary.renameTo(target)) { "Could not retain received pinned item" }
            } finally { temporary.deleteRecursively() }
        }
        // The key uses the same form as the pin store: the folder's path or the file's URI.
        val previous = state.optJSONObject(id); val key = if (folder) target.path else Uri.fromFile(target).toString()
        // If this id was recorded with a different key, that old pin is unpinned before the new
        // one is stored.
        if (previous != null && previous.optString("key") != key) remove(id)
        state.put(id, JSONObject().put("key", key).put("folder", folder).put("name", name).put("path", target.path)); save()
        if (folder) PinStore.updateAlbums(context, listOf(target.path), true)
        else PinStore.updateMedia(context, listOf(FileBrowser.rawMedia(target)), true)
    }

    companion object {
        private fun stateFile(context: Context, profile: String): AtomicFile {
            // Only letters, digits, underscore and hyphen, 1 to 100 characters, are allowed, so
            // the profile cannot add path segments to the file name.
            require(profile.matches(Regex("[A-Za-z0-9_-]{1,100}")))
            return AtomicFile(File(context.filesDir, "tool-sync-state/$profile-pinned-identities.json"))
        }
        /**
         * A missing state file yields an empty map.
         */
        private fun readState(context: Context, profile: String) = stateFile(context, profile).let { if (it.baseFile.exists()) JSONObject(it.openRead().use { input -> input.readBytes().toString(Charsets.UTF_8) }) else JSONObject() }
        private fun importRoot(context: Context, profile: String): File {
            require(profile.matches(Regex("[A-Za-z0-9_-]{1,100}")))
            return File(context.filesDir.canonicalFile, "pinned-sync-files/$profile")
        }
        /**
         * The trailing slash stops a sibling directory whose name only starts with this profile's
         * directory name from matching.
         */
        fun isImportedFor(context: Context, profile: String, path: String?) = path != null && path.startsWith("${importRoot(context, profile).path}/")
        /**
         * Returns null unless the path lies in the import root and is pinned as an album.
         * Otherwise it lists regular files and does not enter linked directories.
         */
        fun albumItems(context: Context, profile: String, path: String?): List<MediaItemObj>? = path?.takeIf { isImportedFor(context, profile, it) && path in PinStore.migrateAlbums(context) }?.let { File(requireNotNull(path)).walkTopDown().onEnter { dir -> dir.canonicalFile == dir.absoluteFile }.filter { it.isFile && it.canonicalFile == it.absoluteFile }.map(FileBrowser::rawMedia).toList() }
        fun imported(context: Context, profile: String): Pair<List<MediaItemObj>, List<Album>> {
            // Reads saved state directly, without an instance. Rows outside the import root or
            // missing on disk are skipped, and only entries still pinned are returned.
            val pins = PinStore.media(context).toSet(); val albumPins = PinStore.migrateAlbums(context).toSet()
            val media = mutableListOf<MediaItemObj>(); val albums = mutableListOf<Album>()
            readState(context, profile).let { saved -> saved.keys().forEach { key ->
                val row = saved.getJSONObject(key); val path = row.getString("path"); val imported = File(path)
                if (!isImportedFor(context, profile, path) || !imported.exists()) return@forEach
                if (row.getBoolean("folder") && path in albumPins)
                    albums += Album(row.getString("name"), FileBrowser.stableId(path), imported.walkTopDown().onEnter { it.canonicalFile == it.absoluteFile }.filter { it.isFile && it.canonicalFile == it.absoluteFile }.map(FileBrowser::rawMedia).toList(), path)
                else if (!row.getBoolean("folder") && row.getString("key") in pins) media += FileBrowser.rawMedia(imported)
            } }
            return media to albums
        }
    }
}
