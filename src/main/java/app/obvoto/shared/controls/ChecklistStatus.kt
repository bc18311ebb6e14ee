/*
 * Compose controls for a checklist item's reminder row and for a tool's feedback area.
 * ChecklistStatus lays out a summary text and a reminder text button (from ReminderAction). When a
 * reminder exists, it adds a 48dp icon button that calls onRemove. ToolFeedback stacks an optional
 * message above an optional button that opens notification settings. Nothing here holds state: all
 * content comes from parameters, and every action goes back through the caller's callbacks.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.generated.resources.Res
import app.obvoto.shared.generated.resources.aria_reminders_open_settings
import app.obvoto.shared.generated.resources.ic_notification_off
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Renders a label as a single-line text button that cuts long labels off with an ellipsis.
 */
@Composable
fun ReminderAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
) {
    // The 48dp minimum height keeps a usable touch target, while the 4dp horizontal padding keeps
    // the button narrow in a crowded row.
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        Text(
            label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = textStyle,
        )
    }
}

@Composable
fun ChecklistStatus(
    summary: String,
    reminder: String,
    hasReminder: Boolean,
    onReminder: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Summary and reminder button both take weight 1f, so they split the width left after the
        // optional 48dp button equally; for a 360dp row with the remove button shown, each gets
        // 156dp.
        Text(
            summary,
            style = textStyle,
            modifier = Modifier.weight(1f),
        )

        // The unspecified color drops the summary's text color, so the label uses the button's own
        // content color while keeping the same size.
        ReminderAction(
            label = reminder,
            onClick = onReminder,
            modifier = Modifier.weight(1f),
            textStyle = textStyle.copy(color = Color.Unspecified),
        )

        if (hasReminder) {
            OutlinedButton(
                onClick = onRemove,
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier
                    .size(48.dp)
                    .semantics(mergeDescendants = false) {
                        // The icon below has a null description, so this label on the button is
                        // what screen readers announce.
                        contentDescription = "Remove reminder"
                    },
            ) {
                Icon(
                    painterResource(Res.drawable.ic_notification_off),
                    contentDescription = null,
                )
            }
        }
    }
}

@Composable
fun ToolFeedback(
    message: String,
    showNotificationSettings: Boolean,
    onNotificationSettings: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
) {
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        // An empty message renders nothing, which also avoids leaving an empty 8dp gap.
        if (message.isNotEmpty()) {
            Text(
                text = message,
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .semantics(mergeDescendants = false) {
                        // The polite live region lets accessibility services announce message
                        // changes without interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                style = textStyle,
            )
        }

        if (showNotificationSettings) {
            Button(onClick = onNotificationSettings) {
                Text(stringResource(Res.string.aria_reminders_open_settings))
            }
        }
    }
}
