package app.obvoto.shared.screens

/** A folder an organizer rule leaves alone: its id (the path) and the text shown for it. */
data class OrganizerExcludedFolder(
    val id: String,
    val label: String,
)
