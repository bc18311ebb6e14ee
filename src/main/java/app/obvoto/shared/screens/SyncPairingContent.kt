package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SyncPairingActionRow(
    commands: List<SyncPairCommand>,
    style: TextStyle,
    filled: Boolean = false,
    spacing: Dp = 6.dp,
    icon: (@Composable (SyncPairCommand) -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // An empty list yields an empty full-width row.
        commands.forEach { command ->
            if (filled) {
                // Each command gets an equal share of the width left after the gaps. For example,
                // three commands with 6.dp spacing leave 12.dp of gaps, and the rest is split in
                // thirds. The minimum height is 56.dp.
                Button(
                    onClick = command.onClick,
                    enabled = command.enabled,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .semantics { contentDescription = command.description },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.secondary,
                        contentColor = colors.onSecondary,
                    ),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // When an icon is given, it is drawn before the label for every command.
                        if (icon != null) icon(command)
                        // BasicText takes its color only from the style and ignores the Button's
                        // content color, so the color is set here. A disabled command falls back
                        // to onSurface at 38% alpha.
                        BasicText(
                            text = command.label,
                            style = style.copy(
                                color = if (command.enabled) colors.onSecondary else colors.onSurface.copy(alpha = 0.38f),
                            ),
                        )
                    }
                }
            } else {
                SyncPairCommandButton(command, style, Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun SyncPairingInvitationNotice(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
    )
}
