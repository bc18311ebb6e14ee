package app.obvoto.shared.screens

/** One avatar in the profile avatar grid: its id and its label. */
data class ProfileAvatarOption(
    val id: String,
    val label: String,
)
