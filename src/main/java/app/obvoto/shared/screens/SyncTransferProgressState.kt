/*
 * Carries progress bar visibility, an optional fraction and ready-made text fields; only showBar
 * has no default.
 */
package app.obvoto.shared.screens

internal data class SyncTransferProgressState(
    val showBar: Boolean,
    val fraction: Float? = null,
    val percent: String = "",
    val counts: String = "",
    val phase: String = "",
    val status: String = "",
    val showStatus: Boolean = true,
)
