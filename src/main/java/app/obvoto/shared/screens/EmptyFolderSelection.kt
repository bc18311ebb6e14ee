package app.obvoto.shared.screens

/** A folder picked for the empty-folder scan: its id (the path) and the text shown for it. */
data class EmptyFolderSelection(
    val id: String,
    val label: String,
)
