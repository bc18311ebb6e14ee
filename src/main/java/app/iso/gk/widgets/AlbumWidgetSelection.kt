/*
 * Keeps each widget's album key set in private shared preferences under "albums.<id>". get returns
 * an empty set when nothing is stored, and save writes a copy of the given set.
 */
package app.iso.gk.widgets

import android.content.Context
import android.content.SharedPreferences

object AlbumWidgetSelection {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("album_widgets", Context.MODE_PRIVATE)
    fun get(c: Context, id: Int): Set<String> = prefs(c).getStringSet("albums.$id", emptySet()).orEmpty().toSet()
    fun save(c: Context, id: Int, paths: Set<String>) = prefs(c).edit().putStringSet("albums.$id", paths.toSet()).apply()
    fun remove(c: Context, id: Int) = prefs(c).edit().remove("albums.$id").apply()
}
