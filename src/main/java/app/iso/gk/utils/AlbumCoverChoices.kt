/*
 * Stores up to four chosen cover images per album folder in private shared preferences, keyed by
 * folder path, as a JSON array of identity strings. save writes the identities of the given items,
 * load reads them back, and rebase moves entries to new keys when a folder is renamed.
 */
package app.iso.gk.utils

import android.content.Context
import androidx.core.content.edit
import app.iso.gk.model.MediaItemObj
import org.json.JSONArray
import java.util.UUID

object AlbumCoverChoices {
    private const val prefName = "album_cover_choices"

    fun identity(item: MediaItemObj): String {
        // Prefer the raw name, then a positive media id, then the URI.
        val name = item.nameRaw?.takeIf { it.isNotBlank() }
        return name?.let { "name:$it" } ?: if (item.id > 0L) "id:${item.id}" else "uri:${item.uri}"
    }

    /**
     * Returns an empty list for a null root, a missing key, or a value that does not parse as a
     * JSON array of strings. Entries past the fourth are dropped.
     */
    fun load(context: Context, root: String?): List<String> = root?.let {
        runCatching {
            val array = JSONArray(context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getString(it, "[]"))
            (0..<minOf(array.length(), 4)).map(array::getString)
        }.getOrElse { emptyList() }
    }.orEmpty()

    fun save(context: Context, root: String, items: List<MediaItemObj>) {
        // Throws IllegalArgumentException unless one to four items are given and each is an image
        // whose folderPath equals root.
        require(items.size in 1..4 && items.all { it.isImage && it.folderPath == root })
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit {
            putString(root, JSONArray(items.map(::identity)).toString())
        }
    }

    fun rebase(context: Context, oldRoot: String, newRoot: String) {
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        for ((key, value) in prefs.all) {
            FolderRenamePaths.rebase(key, oldRoot, newRoot)?.let {
                // Only keys for which FolderRenamePaths.rebase returns a path are moved. A
                // non-string value is stored as an empty array.
                editor.remove(key).putString(it, value as? String ?: "[]")
            }
        }
        // The rebased covers are committed synchronously together with a fresh recovery generation.
        check(editor.putString("rename_recovery_generation", UUID.randomUUID().toString()).commit()) {
            "Could not persist renamed folder covers; recovery retained"
        }
    }
}
