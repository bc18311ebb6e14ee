package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

/**
 * The constructor is internal, so badges are built only by syncDeviceIdentityBadges.
 */
data class SyncIdentityBadge internal constructor(
    val label: String,
    val color: Color,
)
