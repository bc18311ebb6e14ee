/*
 * Keeps a list of saved split-view pairs in private SharedPreferences as one JSON array string.
 * Each pair holds its left and right media, a divider fraction and a stacked flag. save and remove
 * both read the full list through load, filter it and rewrite it through write. Two entries match
 * when their left URI, right URI and stacked flag are equal, and the fraction is ignored.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanCheckpoint
import org.json.JSONArray
import org.json.JSONObject

object SplitViewBookmarks {
    private const val PREFS_NAME = "viewer_saved_splits"
    private const val KEY_ENTRIES = "entries"

    data class Entry(
        val left: MediaItemObj,
        val right: MediaItemObj,
        val fraction: Float,
        val stacked: Boolean,
    )

    fun load(context: Context): List<Entry> =
        runCatching {
            val prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val array =
                JSONArray(prefs.getString(KEY_ENTRIES, "[]"))
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                Entry(
                    left = DuplicateScanCheckpoint.media(item.getJSONObject("left")),
                    right = DuplicateScanCheckpoint.media(item.getJSONObject("right")),
                    fraction = item.getDouble("fraction").toFloat().coerceIn(0.25f, 0.75f),
                    stacked = item.getBoolean("stacked"),
                )
            }
        }.getOrDefault(emptyList())

    fun save(context: Context, entry: Entry) {
        // The new entry goes first, so saving the same stacked pair again with a new fraction
        // replaces the old entry and moves it to the front.
        val updated = listOf(entry) + load(context).filterNot { saved ->
            saved.left.uri == entry.left.uri &&
                saved.right.uri == entry.right.uri &&
                saved.stacked == entry.stacked
        }
        write(context, updated)
    }

    fun remove(context: Context, entry: Entry) {
        write(
            context,
            load(context).filterNot { saved ->
                saved.left.uri == entry.left.uri &&
                    saved.right.uri == entry.right.uri &&
                    saved.stacked == entry.stacked
            },
        )
    }

    private fun write(context: Context, entries: List<Entry>) {
        val array =
            JSONArray(
                entries.map { entry ->
                    JSONObject()
                        .put("left", DuplicateScanCheckpoint.media(entry.left))
                        .put("right", DuplicateScanCheckpoint.media(entry.right))
                        .put("fraction", entry.fraction.toDouble())
                        .put("stacked", entry.stacked)
                },
            )
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate load already sees the new list.
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ENTRIES, array.toString())
            .apply()
    }
}
