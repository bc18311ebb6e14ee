/*
 * Draws a bordered, rounded card for one step of a spotlight tutorial, with a step counter, a bold
 * title, a scrollable message and two buttons. The caller owns the step state: the card only reads
 * step and stepCount and reports taps through onDismiss and onAdvance, so the card changes only
 * when the caller reacts to those callbacks. The file-level opt-in covers FlowRow, which is an
 * experimental layout API.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ExperimentalLayoutApi

@Composable
fun SpotlightTutorialCard(
    step: Int,
    stepCount: Int,
    title: String,
    message: String,
    actionLabel: String,
    onDismiss: () -> Unit,
    onAdvance: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.primary),
    ) {
        Column(Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // step is zero-based, so step 0 with stepCount 3 shows "1 OF 3"; a count of exactly 1
            // shows a fixed prompt instead of a counter.
            Text(if (stepCount == 1) "TRY IT NOW" else "${step + 1} OF $stepCount", style = MaterialTheme.typography.bodySmall, color = colors.primary)
            // Marking the title as a heading lets accessibility services jump to it.
            Text(title, fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp).semantics { heading() })
            // Keyed by step so each step gets its own scroll state.
            key(step) {
                // With weight(1f, fill = false), the message takes at most the height left over
                // and no more than its content needs, so the title and buttons stay visible on a
                // short card while long text scrolls.
                Text(
                    message,
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Buttons line up at the end and wrap onto a new line when the labels are too wide.
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)) {
                TextButton(onClick = onDismiss) { Text("Dismiss") }
                TextButton(onClick = onAdvance) { Text(actionLabel) }
            }
        }
    }
}
