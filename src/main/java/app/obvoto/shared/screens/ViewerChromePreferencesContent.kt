/*
 * Renders the settings section for auto-hiding playback controls: a toggle row and, while it is
 * on, a delay picker. The picker is a single action row when onOpenDelay is given, which shows the
 * current delay and leaves picking to that callback. Otherwise it is an inline row of chips that
 * report picks through onDelay. State is hoisted, so enabled and seconds come in and changes go
 * out only through callbacks.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * The offered delays in seconds, read by both the chip row and validViewerChromeDelay.
 */
val viewerChromeDelays: List<Int> = listOf(5, 10, 15, 20)

// Falls back to 10 seconds when the value is missing or not one of the offered delays.
fun validViewerChromeDelay(value: Int?): Int = if (value in viewerChromeDelays) value!! else 10

/**
 * Colors and text styles default to the current MaterialTheme and are passed unchanged to the
 * rows.
 */
@Composable
fun ViewerChromePreferencesContent(
    enabled: Boolean,
    seconds: Int,
    onEnabled: (Boolean) -> Unit,
    onDelay: (Int) -> Unit,
    onOpenDelay: (() -> Unit)? = null,
    label: String = "Auto-hide playback controls",
    style: TextStyle = LocalTextStyle.current,
    actionStyle: TextStyle = style,
    detailStyle: TextStyle = MaterialTheme.typography.bodySmall,
    active: Color = MaterialTheme.colorScheme.primary,
    onActive: Color = MaterialTheme.colorScheme.onPrimary,
    inactive: Color = MaterialTheme.colorScheme.surfaceVariant,
    onInactive: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    outline: Color = MaterialTheme.colorScheme.outline,
    divider: Color = MaterialTheme.colorScheme.outlineVariant,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        SettingsToggleRow(
            title = label,
            checked = enabled,
            enabled = true,
            textStyle = style,
            active = active,
            onActive = onActive,
            inactive = inactive,
            onInactive = onInactive,
            outline = outline,
            minHeight = 48.dp,
            onChange = onEnabled,
        )
        // The delay controls are not shown at all while auto-hide is off.
        if (enabled) {
            if (onOpenDelay != null) {
                // The summary passes seconds through validViewerChromeDelay, so a value such as 7
                // shows as "10 seconds".
                SettingsActionRow("Hide after", "${validViewerChromeDelay(seconds)} seconds", actionStyle, detailStyle, actionStyle.color, divider, onClick = onOpenDelay)
            } else {
                Text("Hide after", style = style)
                Row(verticalAlignment = Alignment.Top) {
                    // Chips compare the raw seconds, so a value of 7 selects no chip, although the
                    // action row would show 10.
                    viewerChromeDelays.forEach { value ->
                        FilterChip(selected = seconds == value, onClick = { onDelay(value) }, label = { Text("${value}s") })
                    }
                }
            }
        }
    }
}
