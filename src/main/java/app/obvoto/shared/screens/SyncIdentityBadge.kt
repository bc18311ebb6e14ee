package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

/**
 * The constructor is private, so badges can be built only inside this class.
 */
data class SyncIdentityBadge private constructor(
    val label: String,
    val color: Color,
)
