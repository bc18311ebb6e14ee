/*
 * Immutable state for the ZIP extraction sheet; starts in create-folder mode, not busy.
 */
package app.obvoto.shared.screens

data class ZipExtractionState(
    val folderName: String = "",
    val createFolder: Boolean = true,
    val location: String = "Choose a folder",
    val busy: Boolean = false,
    val status: String = "",
)
