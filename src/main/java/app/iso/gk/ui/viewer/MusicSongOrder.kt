/*
 * Stores and restores a user's ordering of a list of media items in shared preferences. save
 * writes the items' URI strings in list order under a SHA-256 key built from the sorted distinct
 * URIs, so the same set of songs maps to one entry whatever its order. apply reads that entry back
 * and sorts the items by their saved positions.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import app.iso.gk.model.MediaItemObj
import java.security.MessageDigest
import org.json.JSONArray

/** Persists song order keyed by a hash of the list's distinct item URIs. */
object MusicSongOrder {
    private fun key(items: List<MediaItemObj>): String {
        val bytes = items.mapNotNull { it.uri?.toString() }
            .distinct()
            .sorted()
            .joinToString("\n")
            .toByteArray()
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    fun save(c: Context, items: List<MediaItemObj>) =
        c.getSharedPreferences("music_song_order",0).edit()
            .putString(key(items), JSONArray(items.mapNotNull { it.uri?.toString() }).toString())
            .apply()

    fun apply(c: Context, items: List<MediaItemObj>): List<MediaItemObj> {
        val raw = c.getSharedPreferences("music_song_order",0).getString(key(items), null)
            ?: return items
        // Malformed saved JSON yields an empty map, so the items keep their input order.
        val positions = runCatching {
            JSONArray(raw).let { saved ->
                buildMap {
                    repeat(saved.length()) { index -> put(saved.getString(index), index) }
                }
            }
        }.getOrDefault(emptyMap())
        // Items that are absent from the saved list or have no URI sort last at Int.MAX_VALUE, and
        // the index tie-breaker keeps their relative order. For example, saved [b,a] applied to
        // items [a,c,b] gives [b,a,c].
        return items.withIndex()
            .sortedWith(compareBy({ positions[it.value.uri?.toString()] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }
}
