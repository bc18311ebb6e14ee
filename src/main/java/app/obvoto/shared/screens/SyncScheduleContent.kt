/*
 * Renders hoisted sync schedule controls: an app-open toggle, an interval stepper bounded to 0–24
 * hours and labelled by syncScheduleLabel, and optional explanation text, plus a dialog that
 * chooses between manual sync and instant sync. Nothing here holds state, so changes leave only
 * through the callbacks and the caller must pass updated values back in.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.obvoto.shared.controls.IntervalStepper
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Maps an interval in hours to display text: 0 gives "Manual", 1 gives the singular "Every 1
 * hour", and 6, for example, gives "Every 6 hours".
 */
fun syncScheduleLabel(hours: Int): String = when (hours) {
    0 -> "Manual"
    1 -> "Every 1 hour"
    else -> "Every $hours hours"
}

@Composable
fun SyncScheduleContent(
    whenAppOpens: Boolean,
    hours: Int,
    onAppOpenChange: (Boolean) -> Unit,
    onIntervalStep: (Int) -> Unit,
    enabled: Boolean = true,
    explanation: String? = null,
    buttonStyle: TextStyle? = null,
    spacing: Dp = 0.dp,
) {
    val colorScheme = MaterialTheme.colorScheme
    val labelTextStyle = MaterialTheme.typography.bodyLarge.copy(color = colorScheme.onSurface)
    // A caller-supplied buttonStyle wins; otherwise the label style is recolored to onSecondary so
    // the text reads against the secondary buttonColor passed below.
    val actionTextStyle = buttonStyle ?: labelTextStyle.copy(color = colorScheme.onSecondary)
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsToggleRow(
            title = "When app opens",
            checked = whenAppOpens,
            enabled = enabled,
            textStyle = labelTextStyle,
            active = colorScheme.primary,
            onActive = colorScheme.onPrimary,
            inactive = colorScheme.surfaceVariant,
            onInactive = colorScheme.onSurfaceVariant,
            outline = colorScheme.outline,
            minHeight = 56.dp,
            onChange = onAppOpenChange,
        )
        // The stepper is bounded to 0..24, and 0 is the value that syncScheduleLabel shows as
        // Manual.
        IntervalStepper(
            label = syncScheduleLabel(hours),
            value = hours,
            minValue = 0,
            maxValue = 24,
            enabled = enabled,
            decreaseDescription = "Decrease sync interval",
            increaseDescription = "Increase sync interval",
            labelStyle = labelTextStyle,
            buttonStyle = actionTextStyle,
            buttonColor = colorScheme.secondary,
            onStep = onIntervalStep,
        )
        // When explanation is null no text is added, so the column holds only the two rows.
        explanation?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun SyncManualInstantDialog(
    onKeep: () -> Unit,
    onTurnOff: () -> Unit,
) {
    // Both dismiss properties are off and onDismissRequest is empty, so back presses and outside
    // taps do nothing. The dialog stays until the caller stops composing it, normally from onKeep
    // or onTurnOff.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Manual sync is active") },
        text = { Text("Instant sync is unavailable while every automatic sync trigger is off.") },
        confirmButton = { TextButton(onClick = onKeep) { Text("Keep manual") } },
        dismissButton = {
            TextButton(onClick = onTurnOff) {
                Text("Turn off instant sync")
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}
