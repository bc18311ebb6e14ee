/*
 * Describes one pairing action button; the description defaults to the label and the tint is
 * optional.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

data class SyncPairCommand(
    val label: String,
    val enabled: Boolean = true,
    val description: String = label,
    val tint: Color? = null,
    val onClick: () -> Unit,
)
