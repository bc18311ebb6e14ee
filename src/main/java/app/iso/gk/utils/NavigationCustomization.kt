/*
 * Keeps, for each gallery profile, which bottom bar destinations appear and in what order, stored
 * in the "Settings" preferences as JSON of option keys, along with the forward loop switches. read
 * turns saved keys back into ids, drops unknown keys and duplicates, appends options missing from
 * the saved order and always adds settings to the shown set. save accepts only a full ordering of
 * every option with settings shown. initial falls back to the default arrangement and adds the
 * profiles shortcut in memory once a profile other than "all-media" exists.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.IdRes

import app.iso.gk.R
import app.obvoto.shared.screens.addBottomBarDestination

import java.util.Locale

import org.json.JSONObject

object NavigationCustomization {

    data class Option(
        @IdRes val id: Int,
        val key: String,
        val title: String
    )

    data class Arrangement(
        val order: List<Int>,
        val shown: Set<Int>
    )

    /**
     * The key strings are what gets persisted. A renamed key is dropped when read, so that
     * destination moves to the end of the order and is no longer shown.
     */
    val options = listOf(
        Option(R.id.albumsFragment, "albums", "Albums"),
        Option(R.id.libraryFragment, "library", "Library"),
        Option(R.id.musicAlbumsFragment, "music", "Music"),
        Option(R.id.filesFragment, "files", "Files"),
        Option(R.id.favoritesFragment, "favorites", "Favorites"),
        Option(R.id.forYouFragment, "foryou", "For You"),
        Option(R.id.duplicateActivityFragment, "duplicates", "Duplicates"),
        Option(R.id.recycleBinNavItem, "trash", "Recycle Bin"),
        Option(R.id.bottomSettings, "settings", "Settings"),
        Option(R.id.bottomProfiles, "profiles", "Profiles"),
        Option(R.id.deviceSyncFragment, "sync", "Sync"),
        Option(R.id.autoOrganizeFragment, "organizer", "Auto Organize"),
        Option(R.id.toolsAutomation, "automation", "Automations"),
        Option(R.id.toolsEmptyFolders, "emptyfolders", "Delete Empty Folders"),
        Option(R.id.toolsCacheCleaner, "cache", "Cache Cleaner"),
        Option(R.id.toolsNotes, "notes", "Notes"),
        Option(R.id.toolsRecorder, "recorder", "Voice Recorder"),
        Option(R.id.toolsTodos, "todos", "To-do lists"),
        Option(R.id.quickShareNav, "quickshare", "Quick Share"),
        Option(R.id.searchFragment, "search", "Search")
    )

    val optionalTools = setOf(
        R.id.toolsAutomation, R.id.toolsEmptyFolders, R.id.autoOrganizeFragment,
        R.id.toolsCacheCleaner, R.id.toolsNotes, R.id.toolsRecorder, R.id.toolsTodos, R.id.quickShareNav
    )

    /** Screens with a forward loop setting, paired with their preference keys. */
    val loopScreens = listOf(
        "Albums" to "AlbumsForwardLoop",
        "Opened albums" to "OpenedAlbumsForwardLoop",
        "Library" to "LibraryForwardLoop",
        "Recycle Bin" to "RecycleForwardLoop",
        "Favorites" to "FavoritesForwardLoop",
        "Music" to "MusicForwardLoop",
        "Files" to "FilesForwardLoop"
    )

    fun loop(c: Context, key: String): Boolean = prefs(c).getBoolean(key, false)

    fun loop(c: Context, key: String, on: Boolean) {
        // Only keys listed in loopScreens can be written, and any other key throws
        // IllegalArgumentException. The getter above accepts any key.
        require(loopScreens.any { it.second == key })
        prefs(c).edit().putBoolean(key, on).apply()
    }

    /** Saved Albums forward loop setting. */
    fun albumsLoop(c: Context): Boolean = loop(c, "AlbumsForwardLoop")

    fun albumsLoop(c: Context, on: Boolean) { prefs(c).edit().putBoolean("AlbumsForwardLoop", on).apply() }

    /**
     * Lowercasing with Locale.ROOT keeps this order the same whatever the device language is.
     */
    val alphabeticalOptions: List<Option>
        get() = options.sortedBy { it.title.lowercase(Locale.ROOT) }

    val defaultArrangement: Arrangement
        get() = run {
            // These five come first, in this order. The rest follow alphabetically, starting with
            // Auto Organize, Automations and Cache Cleaner.
            val shown = listOf(
                R.id.albumsFragment,
                R.id.favoritesFragment,
                R.id.musicAlbumsFragment,
                R.id.filesFragment,
                R.id.bottomSettings
            )
            Arrangement(shown + alphabeticalOptions.map { it.id }.filterNot(shown::contains), shown.toSet())
        }

    private fun key(id: String) = "BottomBar:$id"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    /**
     * Missing fields or malformed JSON make runCatching yield null, so they are treated like
     * having no saved entry.
     */
    fun read(c: Context, id: String = GalleryProfiles.active(c).id): Arrangement? = runCatching {
        val saved = prefs(c).getString(key(id), null) ?: return null
        val json = JSONObject(saved)
        val known = options.map(Option::id)
        // A saved order of "files,albums,files" gives Files and Albums, followed by every other
        // option in the options list's order, not alphabetical order.
        val order = readIds(json, "order").distinct().let { it + known.filterNot(it::contains) }
        // Settings is added even when the saved data omits it, so it can never be hidden.
        Arrangement(order, readIds(json, "shown").toSet() + R.id.bottomSettings)
    }.getOrNull()

    /**
     * Keys not found in options are skipped, so an empty string yields an empty list.
     */
    private fun readIds(json: JSONObject, field: String): List<Int> = json.getString(field)
        .split(",")
        .mapNotNull { k -> options.firstOrNull { it.key == k }?.id }

    fun initial(c: Context, id: String = GalleryProfiles.active(c).id): Arrangement =
        (read(c, id) ?: defaultArrangement)
            .let { arrangement -> if (GalleryProfiles.list(c).any { it.id != "all-media" } && R.id.bottomProfiles !in arrangement.shown) withProfileShortcut(arrangement) else arrangement }

    /**
     * This uses read rather than initial, so a profile with no saved entry gives false.
     */
    fun recycleInBottom(c: Context): Boolean = recycleInBottom(read(c))

    fun recycleInBottom(arrangement: Arrangement?): Boolean =
        arrangement?.shown?.contains(R.id.recycleBinNavItem) == true

    fun profilesInBottom(c: Context): Boolean =
        profilesInBottom(initial(c), customProfile = true)

    fun profilesInBottom(arrangement: Arrangement?, customProfile: Boolean): Boolean =
        arrangement?.shown?.contains(R.id.bottomProfiles) == true

    fun filesInBottom(c: Context): Boolean = initial(c).shown.contains(R.id.filesFragment)

    fun save(c: Context, arrangement: Arrangement, id: String = GalleryProfiles.active(c).id) {
        // The order must contain every option id exactly once, since equal size plus an equal set
        // rules out duplicates and omissions.
        require(arrangement.order.size == options.size && arrangement.order.toSet() == options.map(Option::id).toSet())
        require(R.id.bottomSettings in arrangement.shown)
        prefs(c).edit()
            .putString(
                key(id),
                JSONObject()
                    .put("order", arrangement.order.toKeys())
                    .put("shown", arrangement.shown.toKeys())
                    .toString()
            )
            .apply()
    }

    /** Adds the profiles shortcut to the order and marks it shown together with settings. */
    fun withProfileShortcut(arrangement: Arrangement): Arrangement {
        val order = addBottomBarDestination(
            arrangement.order, arrangement.shown, R.id.bottomProfiles, R.id.bottomSettings
        )
        // Settings is added again here because save requires it in the shown set.
        return Arrangement(order, arrangement.shown + R.id.bottomProfiles + R.id.bottomSettings)
    }

    /** Called when a profile is created. The first time, the all-media and source profiles get
     *  the profiles shortcut placed in their order while keeping their shown set; then the
     *  source profile's saved arrangement is copied to the new one. */
    fun profileCreated(c: Context, from: String, to: String) {
        // This flag is shared by all profiles, so the shortcut placement runs only for the first
        // profile ever created.
        if (!prefs(c).getBoolean("ProfileShortcutInitialized", false)) {
            for (id in listOf("all-media", from).distinct()) {
                val arrangement = read(c, id) ?: defaultArrangement
                // The shortcut gets its place in the order but stays hidden. A profile without a
                // saved entry now has the default saved explicitly.
                save(c, withProfileShortcut(arrangement).copy(shown = arrangement.shown), id)
            }
            prefs(c).edit().putBoolean("ProfileShortcutInitialized", true).apply()
        }
        inherit(c, from, to)
    }

    fun reset(c: Context) {
        // Once the entry is removed, read returns null and initial falls back to the default
        // arrangement.
        prefs(c).edit().remove(key(GalleryProfiles.active(c).id)).apply()
    }

    /** Copies one profile's saved arrangement, if any, to another profile. */
    fun inherit(c: Context, from: String, to: String) {
        // If the source has no saved entry, the target keeps whatever it already had.
        prefs(c).getString(key(from), null)?.let {
            prefs(c).edit().putString(key(to), it).apply()
        }
    }

    fun forget(c: Context, id: String) {
        prefs(c).edit().remove(key(id)).apply()
    }

    /**
     * The output follows the collection's iteration order, and ids not found in options are left
     * out.
     */
    private fun Collection<Int>.toKeys() =
        mapNotNull { id -> options.firstOrNull { it.id == id }?.key }.joinToString(",")
}
