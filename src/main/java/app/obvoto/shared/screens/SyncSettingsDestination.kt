/*
 * Lists the sync settings sections, each pairing a display label with a one-line description of
 * what the section manages.
 */
package app.obvoto.shared.screens

enum class SyncSettingsDestination(
    val label: String,
    val detail: String,
) {
    DEVICES("Devices", "Connection type and paired devices"),
    FOLDERS("Folders", "Choose folders and manage their individual settings"),
    NOTIFICATIONS("Notifications", "Sync progress and incoming folder requests"),
    FOLDER_PERMISSIONS("Folder permissions", "Manage granted folders"),
}
