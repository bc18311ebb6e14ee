package app.obvoto.shared.screens

/**
 * Internal constructor keeps creation in this module; durationMillis is stored, not computed.
 */
data class TextCompositionTiming internal constructor(
    val startMillis: Long,
    val endMillis: Long,
    val durationMillis: Long,
)
