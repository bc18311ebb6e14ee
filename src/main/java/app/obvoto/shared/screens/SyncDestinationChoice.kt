package app.obvoto.shared.screens

/** A destination offered in the sync folder editor: its id and the text shown for it. */
data class SyncDestinationChoice(
    val id: String,
    val label: String,
)
