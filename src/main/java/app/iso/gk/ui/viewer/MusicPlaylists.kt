/*
 * Keeps named playlists of track URI strings as one JSON array in a private preferences file, and
 * offers a dialog flow for adding a track to one. Each change reads the whole list, alters it in
 * memory and rewrites it all with write. choose is the UI entry point: it finds an activity, lists
 * existing playlists and then calls append or save.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.showSharedChoiceDialog
import app.iso.gk.ui.showSharedValidatedNameDialog
import app.iso.gk.utils.DuplicateScanCompletion
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Small local playlists for the music browser, stored as JSON in shared preferences. */
object MusicPlaylists {
    data class Playlist(val id: String, val name: String, val uris: List<String>)

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("music_playlists", Context.MODE_PRIVATE)

    /**
     * Any malformed JSON or missing field makes the whole result empty, rather than skipping only
     * the bad entry.
     */
    fun read(c: Context): List<Playlist> = runCatching {
        val array = JSONArray(prefs(c).getString("lists", "[]"))
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val uris = o.getJSONArray("uris")
            Playlist(o.getString("id"), o.getString("name"), (0 until uris.length()).map(uris::getString))
        }
    }.getOrDefault(emptyList())

    fun save(c: Context, id: String?, name: String, tracks: List<MediaItemObj>) {
        // A null id creates a new playlist with a random UUID; tracks without a URI are dropped
        // and repeated URIs are kept once.
        val playlist = Playlist(id ?: UUID.randomUUID().toString(), name.trim(), tracks.mapNotNull { it.uri?.toString() }.distinct())
        // Removing the old entry first replaces an existing id and moves it to the end of the
        // list.
        write(c, read(c).filterNot { it.id == playlist.id } + playlist)
    }

    fun append(c: Context, id: String, item: MediaItemObj) {
        val uri = item.uri?.toString() ?: return
        // If no playlist has this id, the lists are written back unchanged; distinct keeps the URI
        // from being added twice.
        write(c, read(c).map { if (it.id == id) it.copy(uris = (it.uris + uri).distinct()) else it })
    }

    fun choose(c: Context, item: MediaItemObj) {
        var context = c
        while (context is ContextWrapper && context !is FragmentActivity) context = context.baseContext
        val activity = context as? FragmentActivity ?: return
        val lists = read(c)
        showSharedChoiceDialog(activity, "Add to playlist", listOf("New playlist…") + lists.map { it.name }) { which ->
            if (which > 0) {
                // Choice 0 is the "New playlist…" entry, so choice 2 maps to lists[1].
                append(c, lists[which - 1].id, item)
                DuplicateScanCompletion.success("Added to ${lists[which - 1].name}")
            } else {
                var savedName = ""
                showSharedValidatedNameDialog(activity, activity, "New playlist", "", "Playlist name", "Create", { name ->
                    val clean = name.trim()
                    require(clean.isNotEmpty()) { "Enter a name" }
                    save(c, null, clean, listOf(item))
                    savedName = clean
                }, {
                    DuplicateScanCompletion.success("Added to $savedName")
                }, { it.message ?: "Couldn\u2019t save playlist" })
            }
        }
    }

    fun remove(c: Context, ids: Set<String>) = write(c, read(c).filterNot { it.id in ids })

    private fun write(c: Context, lists: List<Playlist>) {
        val array = JSONArray()
        lists.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("uris", JSONArray(it.uris))) }
        prefs(c).edit().putString("lists", array.toString()).apply()
    }
}
