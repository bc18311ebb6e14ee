package app.obvoto.shared.controls

/**
 * Label texts of a sync strip.
 */
data class SyncStripLabels(
    val device: String,
    val folder: String,
    /** true = incoming, false = outgoing, null = no direction. */
    val incoming: Boolean? = null,
)
