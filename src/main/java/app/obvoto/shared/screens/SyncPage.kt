/*
 * Gives each sync page a label and a route that defaults to that label.
 */
package app.obvoto.shared.screens

/** Sync pages; FOLDER_EDITOR is a page but not a tab. */
enum class SyncPage(val label: String, val route: String = label) {
    DEVICES("Devices"),
    FOLDERS("Folders", "Pairs"),
    HISTORY("History"),
    SETTINGS("Settings"),
    ABOUT("About"),
    FOLDER_EDITOR("Folder pair");

    companion object {
        val tabs = entries.filter { it != FOLDER_EDITOR }

        fun fromRoute(route: String): SyncPage? {
            if (route == "Sync") return FOLDERS
            // Either the route or the label matches, so "Pairs" and "Folders" both give FOLDERS,
            // and unknown routes give null.
            return entries.firstOrNull { route == it.route || route == it.label }
        }
    }
}
