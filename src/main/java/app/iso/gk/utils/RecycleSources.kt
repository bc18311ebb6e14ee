/*
 * Tracks which automated feature (sync, empty-folder cleanup or duplicate scan) sent media and
 * albums to the recycle bin. snapshot reads two preference stores once and keeps only entries
 * whose JSON carries a known source. The Snapshot then answers lookups, lists the sources present
 * and filters items, without further disk reads.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.screens.matchesRecycleSource
import org.json.JSONObject
import java.io.File

object RecycleSources {
    const val SYNC = "sync"
    const val EMPTY_FOLDERS = "empty_folders"
    const val DUPLICATES = "duplicates"

    /**
     * The insertion order of this map fixes the order of the sources that available returns.
     */
    val labels = linkedMapOf(
        SYNC to "Sync",
        EMPTY_FOLDERS to "Delete Empty Folders",
        DUPLICATES to "Duplicate Scan",
    )

    data class Snapshot(
        val media: Map<String, String>,
        val groups: Map<String, String>,
    ) {
        // Looks up by arrival identity first, then by the absolute path of folder plus name;
        // returns null when neither is recorded.
        fun source(item: MediaItemObj): String? = media[MediaArrivals.identity(item)]
            ?: media[File(item.folderPath ?: "", item.nameRaw ?: "").absolutePath]

        fun available(items: List<MediaItemObj>, albums: List<Album>): List<String> = labels.keys.filter { source ->
            items.any { source(it) == source } || albums.any { groups[it.folderPath] == source }
        }

        // A null selection returns the list unchanged.
        fun filter(items: List<MediaItemObj>, selected: String?): List<MediaItemObj> =
            selected?.let { items.filter { item -> matchesRecycleSource(source(item), it) } } ?: items
    }

    fun snapshot(c: Context): Snapshot = Snapshot(readSnapshot(c, "recycle_media_state"), readSnapshot(c, "recycled_albums"))

    /**
     * Entries that are not strings, are not valid JSON, or name a source outside labels are
     * dropped. For example, {"source":"sync"} keeps the key mapped to "sync", while a missing
     * source yields an empty string and is dropped.
     */
    private fun readSnapshot(c: Context, name: String): Map<String, String> = c
        .getSharedPreferences(name, Context.MODE_PRIVATE)
        .all
        .mapNotNull { (key, value) ->
            (value as? String)?.let { runCatching { JSONObject(it).optString("source") }.getOrNull() }
                ?.takeIf { it in labels }
                ?.let { key to it }
        }
        .toMap()
}
