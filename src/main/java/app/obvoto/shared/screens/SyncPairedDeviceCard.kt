/*
 * Lays out a paired-device card as a full-width column. The caller supplies the identity and
 * command slots, then a verification slot and a divider follow. The verification slot defaults to
 * the notice shown without a code. That notice starts with a gold phrase whose shade depends on
 * the surface brightness. The rest is either a re-pair hint or the code with an explanation, and
 * only the form with the code is selectable.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle

@Composable
internal fun SyncPairedDeviceCard(
    dividerColor: Color,
    identity: @Composable () -> Unit,
    commands: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    connectionVerification: @Composable () -> Unit = {
        SyncConnectionVerification(code = null, style = MaterialTheme.typography.labelSmall)
    },
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        identity()
        commands()
        connectionVerification()
        // The divider closes the card, so stacked cards stay visually apart.
        HorizontalDivider(color = dividerColor)
    }
}

@Composable
internal fun SyncConnectionVerification(
    code: String?,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val surface = MaterialTheme.colorScheme.surface
    // Lighter accent on dark surfaces, darker accent on light ones
    val gold = Color(if (surface.luminance() < 0.5f) 0xFFFFD166 else 0xFF735100)
    val centered = style.copy(textAlign = TextAlign.Center)
    val verification: AnnotatedString = buildAnnotatedString {
        withStyle(SpanStyle(color = gold)) {
            // The gold phrase differs by whether a code exists, and only this part is coloured.
            append(if (code == null) "Encrypted device connection" else "End-to-end encrypted")
        }
        if (code == null) {
            // Without a code, the hint stays on the same line after a middle dot.
            append(" \u00b7 re-pair to enable key verification")
        } else {
            // The code sits on its own line between the instructions and the note about what it
            // does not cover.
            append(
                "\nCompare this code on both devices:\n" + code +
                    "\nThis verifies the connection. It is not a recovery code. Private keys stay on the devices."
            )
        }
    }
    if (code == null) {
        BasicText(verification, modifier.fillMaxWidth(), style = centered)
    } else {
        // The caller's modifier goes on the container, and the inner text gets a fresh Modifier so
        // the caller's settings are not applied twice; the selection container lets the code be
        // copied.
        SelectionContainer(modifier.fillMaxWidth()) {
            BasicText(verification, Modifier.fillMaxWidth(), style = centered)
        }
    }
}
