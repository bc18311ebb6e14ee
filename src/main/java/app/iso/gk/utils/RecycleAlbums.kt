/*
 * Records albums whose media went to the recycle bin, kept in one private SharedPreferences file.
 * Each album gets a JSON record under a random "recycled-album:" id, and each recycled item points
 * at that id through "member:" entries keyed by its URI and its file path. albums() rebuilds Album
 * objects from those links, removed() unlinks an item, and prune() drops a record once nothing
 * points at it. Every write is committed synchronously inside check(), so a failed write throws
 * IllegalStateException instead of passing silently.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.util.UUID

object RecycleAlbums {
    /**
     * Album records, member links and "recovery_generation" share one file, so each reader filters
     * by key prefix.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
    /**
     * Favorite and pinned status are saved at creation so restoreFlags can reapply them later; a
     * null source is stored as an empty string.
     */
    fun create(c: Context, album: Album, source: String? = null): String =
        "recycled-album:${UUID.randomUUID()}".also { id -> val data = JSONObject()
            .put("name", album.name).put("path", album.folderPath)
            .put("favorite", AlbumFavorites.keys(c).contains(MediaSortUtil.getAlbumKey(album)))
            .put("pinned", SettingsSharedPrefs.getPinnedAlbumKeys(c).contains(MediaSortUtil.getAlbumKey(album)))
            .put("empty", false).put("source", source.orEmpty())
        check(prefs(c).edit().putString(id, data.toString()).commit()) }
    /**
     * The member link and a fresh recovery_generation UUID go out in one commit.
     */
    fun record(c: Context, key: String, id: String) = check(RecycleRecordRevision.written(prefs(c).edit()
        .putString("member:$key", id), "member:$key")
            .putString("recovery_generation", UUID.randomUUID().toString())
            .commit())
    /**
     * Yields zero to two keys: the URI string and the absolute path of folderPath/nameRaw, so an
     * item with neither can never be linked.
     */
    private fun keys(item: MediaItemObj) = listOfNotNull(item.uri?.toString(), item.folderPath?.let { File(it, item.nameRaw.orEmpty()).absolutePath })
    /**
     * The URI key is checked before the path key, and the first stored link wins.
     */
    fun group(c: Context, item: MediaItemObj) = keys(item).firstNotNullOfOrNull { prefs(c).getString("member:$it", null) }
    fun albums(c: Context, items: List<MediaItemObj>): List<Album> {
        val all = prefs(c).all
        // Unlinked items collect under the null key, which matches no album id.
        val members = items.groupBy { keys(it).firstNotNullOfOrNull { k -> all["member:$k"] as? String } }
        // A record linked to two current items becomes an Album with those two; one with no items
        // is dropped unless its JSON has "empty" true; malformed JSON is skipped.
        return all.filterKeys { it.startsWith("recycled-album:") }.mapNotNull { (id, raw) ->
            runCatching { val obj = JSONObject(raw as String); val group = members[id].orEmpty(); if (group.isEmpty() && !obj.optBoolean("empty")) null
                else Album(obj.getString("name"), id.hashCode().toLong(), group, id) }.getOrNull() } }
    /**
     * Records whose JSON cannot be parsed count as not flagged.
     */
    fun flagged(c: Context, flag: String) = prefs(c).all.filterKeys { it.startsWith("recycled-album:") }.filterValues { runCatching { JSONObject(it as String).optBoolean(flag) }.getOrDefault(false) }.keys
    @Synchronized fun finish(c: Context, id: String, original: Album, allSucceeded: Boolean, removeEmpty: (() -> Boolean)? = null) {
        // An empty original album always returns here, skipping the favorite/pin cleanup and the
        // final prune unless recycling the folder failed.
        if (allSucceeded) { if (original.mediaItems.isEmpty()) return original.folderPath?.let { dir ->
                val folder = File(dir)
                if (!EmptyRecycleRecovery.recycle(c, id, folder.path) { removeEmpty?.invoke() ?: folder.delete() }) { EmptyRecycleRecovery.recover(c); prune(c, id) }
            } ?: Unit
            // Leftover subfolders are removed only when the album had media and a folder path.
            val folder = original.folderPath?.let(::File); if (original.mediaItems.isNotEmpty() && folder != null) CreatedAlbums.withDirectoryCleanup(c, listOf(folder.path)) { pruneDirectories(folder) }
            AlbumFavorites.set(c, listOf(MediaSortUtil.getAlbumKey(original)), false)
            SettingsSharedPrefs.unpinAlbumKeys(setOf(MediaSortUtil.getAlbumKey(original)), c) }
        prune(c, id)
    }
    /**
     * Depth-first without following symlinks; File.delete removes only empty directories, so any
     * folder still holding files stays.
     */
    private fun pruneDirectories(dir: File) { dir.listFiles()?.filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }?.forEach(::pruneDirectories); dir.delete() }
    // Drops the album record once no member entry points at it any more.
    private fun prune(c: Context, id: String) { val saved = prefs(c).getString(id, null) ?: return; if (JSONObject(saved).optBoolean("empty")) return
        // Records marked empty are kept; otherwise the record goes once no "member:" entry holds
        // this id.
        val all=prefs(c).all; if (all.isEmpty() || all.none { (key, value) -> key.startsWith("member:") && value == id }) check(prefs(c).edit().remove(id)
            .putString("recovery_generation", UUID.randomUUID().toString()).commit()) { "Recycle group cleanup needs recovery" } }
    /**
     * Captures the id and raw JSON before unlinking, so flags can still be restored after prune
     * deletes the record.
     */
    internal fun savedGroup(c: Context, item: MediaItemObj): Pair<String, String?>? =
        group(c, item)?.let { it to prefs(c).getString(it, null) }
    /**
     * The default snapshot is taken at call time; callers may pass one read earlier.
     */
    @Synchronized fun removed(c: Context, item: MediaItemObj, restored: Boolean, snapshot: Pair<String, String?>? = savedGroup(c, item)) { snapshot?.let { (id, meta) -> if (restored) restoreFlags(c, id, meta)
        // Removes the links for both item keys in one commit; the following prune may then drop
        // the record if this was the last member.
        prefs(c).edit().let { store -> keys(item).forEach { key -> store.remove("member:$key"); store.let { RecycleRecordRevision.removed(it, "member:$key") } }
            check(store.putString("recovery_generation", UUID.randomUUID().toString()).commit()) { "Recycle membership cleanup needs recovery" } }; prune(c, id) } }
    private fun restoreFlags(c: Context, id: String, snapshot: String? = null) { val raw = snapshot ?: prefs(c).getString(id, null) ?: return
        val obj = JSONObject(raw); val path = obj.optString("path")
        if (obj.optBoolean("favorite")) AlbumFavorites.set(c, listOf(path), true)
        // A favorite album gets its favorite back and not its pin; the stored path serves as the
        // album key.
        if (!obj.optBoolean("favorite") && obj.optBoolean("pinned")) SettingsSharedPrefs.pinAlbumKeys(setOf(path), c) }
    /**
     * Since create stores a null source as "", passing "" returns those records.
     */
    fun recoveryHistory(c: Context, source: String) = prefs(c).all.mapNotNull { (id, raw) -> if (!id.startsWith("recycled-album:")) null
        else runCatching { JSONObject(raw as String) }.getOrNull()?.takeIf { it.optString("source") == source }?.let { id to it } }
    /**
     * Reverse lookup: the item keys, prefix stripped, still linked to the id.
     */
    fun recoveryMembers(c: Context, id: String) = prefs(c).all.filterKeys { it.startsWith("member:") }.filterValues { it == id }.keys.map { it.removePrefix("member:") }
    /**
     * Nothing runs when BackupReadOnly.allow returns false; otherwise restore picks restoring over
     * purging.
     */
    fun removeEmpty(c: Context, id: String, restore: Boolean) = BackupReadOnly.allow(c) && if (!restore) EmptyRecycleRecovery.purge(c, id) else EmptyFolderRestoreRecovery.restore(c, id)
}
