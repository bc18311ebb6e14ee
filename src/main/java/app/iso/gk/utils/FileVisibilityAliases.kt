/*
 * Keeps a SharedPreferences map from file paths, stored under "FileVisibilityAlias:" keys, to
 * their FileBrowser.stableId values, so hidden or excluded ids can be labeled and carried along
 * when paths change. remember first prunes aliases whose id is no longer hidden or excluded, then
 * adds the given paths. rebase moves aliases after a folder path change and remaps visibility from
 * old ids to new ones. label maps an id back to a file name.
 */
package app.iso.gk.utils

import android.content.Context

import java.io.File

private const val PREFIX = "FileVisibilityAlias:"

object FileVisibilityAliases {
    private fun Context.prefs() = getSharedPreferences("Settings", Context.MODE_PRIVATE)

    fun remember(c: Context, paths: List<String>) {
        val live = SettingsSharedPrefs.getHiddenMediaIds(c) + SettingsSharedPrefs.getExcludedMediaIds(c)
        val edit = c.prefs().edit()
        // Values are compared as strings because the hidden and excluded sets hold ids as strings.
        c.prefs().all.filterKeys { it.startsWith(PREFIX) }.forEach {
            if ("${it.value}" !in live) edit.remove(it.key)
        }
        paths.forEach { edit.putLong(PREFIX + it, FileBrowser.stableId(it)) }
        edit.apply()
    }

    fun rebase(c: Context, old: String, new: String, sourceId: Long? = null, destinationId: Long? = null) {
        // The source's visibility is read before the loop remaps anything, so it can still be
        // applied to destinationId afterwards.
        val hidden = sourceId?.toString()?.let { it in SettingsSharedPrefs.getHiddenMediaIds(c) } == true
        val excluded = sourceId?.toString()?.let { it in SettingsSharedPrefs.getExcludedMediaIds(c) } == true
        val edit = c.prefs().edit()
        c.prefs().all.filterKeys { it.startsWith(PREFIX) }.forEach { (k, v) ->
            val aliasPath = k.removePrefix(PREFIX)
            FolderRenamePaths.rebase(aliasPath, old, new)?.let {
                // Uses the stored Long, or recomputes the id from the old path if the stored value
                // has another type.
                val id = v as? Long ?: FileBrowser.stableId(aliasPath)
                val currentId = FileBrowser.stableId(it)
                remapVisibilityAfterMutation(c, id, currentId)
                edit.remove(k).putLong(PREFIX + it, currentId)
            }
        }
        edit.apply()
        destinationId?.let {
            if (hidden) SettingsSharedPrefs.addHiddenMediaIds(listOf(it), c)
            if (excluded) SettingsSharedPrefs.addExcludedMediaIds(listOf(it), c)
        }
    }

    /**
     * Returns the file name of the first alias whose stored id, as a string, equals id, or null if
     * there is none.
     */
    fun label(c: Context, id: String) =
        c.prefs().all.entries.firstOrNull { it.key.startsWith(PREFIX) && "${it.value}" == id }
            ?.key?.let { File(it.removePrefix(PREFIX)).name }
}
