/*
 * Stores per-scope "pinned first" and "favourites first" flags in the "priority_sorting"
 * preferences file and passes them on to the shared ordering routine. Scopes are plain strings:
 * the fixed constants, or one key per opened folder built by opened(). Every getter and setter
 * first calls ensure(), so missing keys are seeded from older or shared settings before they are
 * read or overwritten.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException

object PrioritySorting {
    const val LIBRARY = "library"
    const val OPENED = "opened_albums"
    const val ALBUMS = "albums"
    const val RECYCLE = "recycle_bin"

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("priority_sorting", Context.MODE_PRIVATE)

    fun opened(folder: String): String {
        // The canonical path resolves "." and ".." segments, so two spellings of the same folder
        // share one key. If that lookup throws, the absolute path is used instead.
        val canonical = try { File(folder).canonicalPath } catch (e: IOException) { File(folder).absolutePath }
        return "$OPENED:$canonical"
    }

    /**
     * Fills in only the keys that are missing. Once both exist, this returns without touching the
     * file.
     */
    private fun ensure(context: Context, scope: String) {
        val p = prefs(context)
        if (p.contains("$scope:pins") && p.contains("$scope:favorites")) return
        val editor = p.edit()
        if (!p.contains("$scope:pins")) editor.putBoolean(
            "$scope:pins",
            if (scope.startsWith("$OPENED:")) p.getBoolean("$OPENED:pins", true) else true
        )
        if (!p.contains("$scope:favorites")) {
            val legacy = when {
                // The library scope takes its initial value from the older "FavoritesFirst" flag
                // in "Settings".
                scope == LIBRARY -> context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    .getBoolean("FavoritesFirst", false)
                scope.startsWith("$OPENED:") -> p.getBoolean("$OPENED:favorites", false)
                else -> false
            }
            editor.putBoolean("$scope:favorites", legacy)
        }
        editor.apply()
    }

    fun pins(context: Context, scope: String): Boolean { ensure(context, scope); return prefs(context).getBoolean("$scope:pins", true) }
    fun favorites(context: Context, scope: String): Boolean { ensure(context, scope); return prefs(context).getBoolean("$scope:favorites", false) }
    /**
     * apply() updates the in-memory values right away, so a read straight after a set sees the new
     * value.
     */
    fun setPins(context: Context, scope: String, value: Boolean) { ensure(context, scope); prefs(context).edit().putBoolean("$scope:pins", value).apply() }
    fun setFavorites(context: Context, scope: String, value: Boolean) { ensure(context, scope); prefs(context).edit().putBoolean("$scope:favorites", value).apply() }

    fun <T> sort(items: List<T>, pinnedKeys: List<String>, favoriteKeys: Set<String>, pinFirst: Boolean, favoriteFirst: Boolean, key: (T) -> String): List<T> =
        orderBrowsePriorities(items, if (pinFirst) pinnedKeys else emptyList(), if (favoriteFirst && favoriteKeys.isNotEmpty()) { item -> key(item) in favoriteKeys } else null, key = key)
}
