/*
 * Shows the warning's title and message above three full-width buttons. Each button sends one
 * action to onAnswer: WAIT from the filled button, CONTINUE from the outlined one and CANCEL from
 * the text button. The column scrolls, so a long message still leaves every button reachable.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Asks whether a transfer that touches a folder in use should wait, go ahead, or stop; the answer
 * goes to [onAnswer].
 */
@Composable
fun TransferInterruptionContent(
    warning: TransferInterruptionWarning,
    onAnswer: (TransferInterruptionAction) -> Unit,
) {
    // Scrolling is applied before padding, so the 24dp margin scrolls along with the content.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(warning.title, style = MaterialTheme.typography.headlineSmall)
        Text(warning.message, Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.bodyMedium)
        // The button styles rank the answers: waiting is the filled choice, going on is outlined
        // and cancelling is plain text. Each is at least 48dp tall.
        Button({ onAnswer(TransferInterruptionAction.WAIT) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text(warning.waitLabel)
        }
        OutlinedButton({ onAnswer(TransferInterruptionAction.CONTINUE) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text(warning.continueLabel)
        }
        TextButton({ onAnswer(TransferInterruptionAction.CANCEL) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text(warning.cancelLabel)
        }
    }
}
