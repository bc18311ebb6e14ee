package app.obvoto.shared.screens

/** A paired device a tool can sync with: the peer id and the button text. */
data class ToolSyncTarget(
    val id: String,
    val label: String,
)
