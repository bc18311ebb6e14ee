/*
 * Stores the tab order as comma-separated names in a private preferences file and maps them back
 * to navigation destination ids; the landing tab is fixed.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.R

/** Persisted order of the startup tabs (Library, Albums, Favorites). The app always lands on
 *  Albums regardless of the saved order. */
object StartupTabs {
    private val names = listOf("library", "albums", "favorites")
    val defaults get() = listOf(R.id.libraryFragment, R.id.albumsFragment, R.id.favoritesFragment)

    fun order(context: Context): List<Int> {
        val saved = context.getSharedPreferences("startup_tabs", Context.MODE_PRIVATE)
            .getString("order", null)?.split(",")
            ?.mapNotNull { name -> names.indexOf(name).takeIf { it >= 0 }?.let { defaults[it] } }
        // Unknown names are dropped and a saved order is used only if it holds all three tabs
        // once, so "albums,foo,library" falls back to Albums, Library, Favorites.
        return if (saved?.size == 3 && saved.toSet() == defaults.toSet()) saved
        else listOf(R.id.albumsFragment, R.id.libraryFragment, R.id.favoritesFragment)
    }

    fun landingId(context: Context): Int = R.id.albumsFragment

    fun save(context: Context, order: List<Int>) {
        // Accepting only a permutation of the defaults keeps indexOf in the join below from
        // returning -1.
        require(order.size == 3 && order.toSet() == defaults.toSet())
        context.getSharedPreferences("startup_tabs", Context.MODE_PRIVATE).edit()
            .putString("order", order.joinToString(",") { names[defaults.indexOf(it)] }).apply()
    }
}
