/*
 * Builds SyncOptions from JSON and picks which options apply to a folder.
 */
package app.iso.gk.sync

import org.json.JSONObject

object SyncOptionsJson {
    fun read(value: JSONObject?) = SyncOptions(
        excludeHidden = value?.optBoolean("excludeHidden") ?: false,
        excludeSubfolders = value?.optBoolean("excludeSubfolders") ?: false,
        deleteEmpty = value?.optBoolean("deleteEmpty") ?: false,
        instant = value?.optBoolean("instant") ?: false,
        permanent = value?.optBoolean("permanent") ?: false,
        nameFilter = value?.optString("nameFilter") ?: ""
    )

    /**
     * A folder with a non-blank tool always gets default options; otherwise useDefaults selects
     * the config's syncDefaults object, where missing keys read as false or empty.
     */
    fun effective(config: JSONObject, folder: SyncFolders.Folder) = when {
        folder.tool.isNotBlank() -> SyncOptions()
        folder.useDefaults -> read(config.optJSONObject("syncDefaults"))
        else -> folder.options
    }
}
