/*
 * Copies album favorites and pins between AlbumMetadataOwner and a preferences backup JSON. export
 * writes favorites as a typed set under album_favorites/keys and pins as a string under
 * ordered_pins/albums, creating each section if needed. restore checks that same shape, throws
 * IllegalArgumentException on a malformed section, entry, type or path, and passes what it finds
 * to AlbumMetadataOwner.restore.
 */
package app.iso.gk.utils

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object AlbumMetadataBackup {
    fun export(
        c: Context,
        preferences: JSONObject,
        favorites: Boolean,
        pins: Boolean,
    ) {
        if (!favorites && !pins) return
        val state = AlbumMetadataOwner.snapshot(c)
        // optJSONObject gives null when the section is missing or is not an object, and in that
        // case the whole section is replaced by a new one.
        if (favorites) preferences.optJSONObject("album_favorites")?.put(
            "keys",
            JSONObject().put("type", "set")
                .put("value", JSONArray(state.favorites.toList())),
        ) ?: preferences.put(
            "album_favorites",
            JSONObject().put(
                "keys",
                JSONObject().put("type", "set")
                    .put("value", JSONArray(state.favorites.toList())),
            ),
        )
        if (pins) preferences.optJSONObject("ordered_pins")?.put(
            "albums",
            JSONObject().put("type", "string")
                .put("value", JSONArray(state.pins).toString()),
        ) ?: preferences.put(
            "ordered_pins",
            JSONObject().put(
                "albums",
                JSONObject().put("type", "string")
                    .put("value", JSONArray(state.pins).toString()),
            ),
        )
    }

    /**
     * Throws for any element that is not a string, including JSON null.
     */
    private fun JSONArray.restoreStrings() =
        List(length()) { index -> requireNotNull(get(index) as? String) { "Backup contains invalid album paths" } }

    /**
     * A missing section yields null. A section that is present but null or not an object throws.
     */
    private fun JSONObject.restoreSection(name: String) = when {
        !has(name) -> null
        isNull(name) || get(name) !is JSONObject ->
            throw IllegalArgumentException("Invalid album backup section: $name")
        else -> getJSONObject(name)
    }

    private fun JSONObject.restoreEntry(key: String) = when {
        !has(key) -> null
        isNull(key) || get(key) !is JSONObject ->
            throw IllegalArgumentException("Invalid album backup entry: $key")
        else -> getJSONObject(key)
    }

    fun restore(c: Context, preferences: JSONObject, favorites: Boolean, pins: Boolean, replace: Boolean) {
        // Null when favorites were not requested or the section is absent. A section without a
        // keys entry yields an empty set.
        val incomingFavorites = if (favorites) preferences.restoreSection("album_favorites")?.let { section ->
            section.restoreEntry("keys")?.let { entry ->
                require(entry.getString("type") == "set") { "Invalid album favorite backup type" }
                entry.getJSONArray("value").restoreStrings().toSet()
            } ?: emptySet()
        } else null
        val incomingPins = if (pins) preferences.restoreSection("ordered_pins")?.let { section ->
            section.restoreEntry("albums")?.let { entry ->
                require(entry.getString("type") == "string") { "Invalid album pin backup type" }
                JSONArray(entry.getString("value")).restoreStrings()
            } ?: emptyList()
        } else null
        // Calls AlbumMetadataOwner only when at least one requested section was present. For
        // example, if pins are requested, favorites are not, and there is no ordered_pins section,
        // no call is made.
        if (incomingFavorites != null || incomingPins != null) AlbumMetadataOwner.restore(
            c,
            incomingFavorites,
            incomingPins,
            replace,
        )
    }
}
