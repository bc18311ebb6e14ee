package app.obvoto.shared.screens

/** An album folder chosen for a profile: its path and its name. */
data class ProfileAlbumChoice(
    val path: String,
    val name: String,
)
