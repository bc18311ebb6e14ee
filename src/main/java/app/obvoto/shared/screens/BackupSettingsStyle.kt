package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Everything the backup panels need to match their host rows, handed in by
 * the host so the panels contain no styling opinion of their own. The host
 * owns the typography and layout; these panels own only behavior and content.
 */
data class BackupSettingsStyle(
    val title: TextStyle,
    val detail: TextStyle,
    val primary: Color,
    val onPrimary: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val outline: Color,
    val divider: Color,
    /** The selectable-row height used by the toggle rows. */
    val toggleHeight: Dp = 56.dp,
)
