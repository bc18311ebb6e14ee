/*
 * Renders a one-row time adjuster with a back button, a centered time readout, a forward button,
 * an optional reset button and a done button. TrimTimeControls turns a millisecond position and
 * its allowed range into the readout text and the button enabled states, then passes everything to
 * PreciseTimeControls, which only lays it out and forwards clicks. The step direction reaches the
 * caller as a Boolean: false for back, true for forward. Neither function holds state, so a new
 * position only shows once the caller passes it back in.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.obvoto.shared.editor.TrimTimeStep

/**
 * Compact subtract/readout/add/reset/done strip, used by the trim time controls.
 */
@Composable
fun PreciseTimeControls(
    time: String,
    timeStyle: TextStyle,
    previousLabel: String,
    nextLabel: String,
    canGoBack: Boolean,
    canGoForward: Boolean,
    doneLabel: String,
    onStep: (Boolean) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    onReset: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The visible text is a bare chevron, so the semantics label is what screen readers
        // announce; when canGoBack is false the button is greyed out and ignores clicks.
        Button(
            onClick = { onStep(false) },
            modifier = Modifier
                .width(52.dp)
                .semantics { contentDescription = previousLabel },
            enabled = canGoBack,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) { Text("‹") }
        // The weight gives the readout all the row width left after the fixed 52dp step buttons
        // and the other buttons.
        Text(
            text = time,
            modifier = Modifier.weight(1f),
            style = timeStyle,
            textAlign = TextAlign.Center,
        )
        Button(
            onClick = { onStep(true) },
            modifier = Modifier
                .width(52.dp)
                .semantics { contentDescription = nextLabel },
            enabled = canGoForward,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) { Text("›") }
        // The Reset button appears only when a handler is supplied, and its text is fixed rather
        // than taken from a parameter.
        onReset?.let {
            Button(
                onClick = it,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            ) { Text("Reset") }
        }
        Button(
            onClick = onDone,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) { Text(doneLabel) }
    }
}

@Composable
fun TrimTimeControls(
    positionMs: Long,
    bounds: LongRange,
    timeStyle: TextStyle,
    doneLabel: String,
    onStep: (Boolean) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    adjusting: Boolean = false,
    previousLabel: String = "Subtract half a second",
    nextLabel: String = "Add half a second",
) {
    // Each step button turns off at its end of the range, and both turn off while adjusting. For
    // bounds 0..10000, position 0 disables back, 10000 disables forward, and 5000 enables both. No
    // onReset is passed, so this strip never shows Reset.
    PreciseTimeControls(
        time = TrimTimeStep.label(positionMs),
        timeStyle = timeStyle,
        previousLabel = previousLabel,
        nextLabel = nextLabel,
        canGoBack = !adjusting && positionMs > bounds.first,
        canGoForward = !adjusting && positionMs < bounds.last,
        doneLabel = doneLabel,
        onStep = onStep,
        onDone = onDone,
        modifier = modifier,
    )
}
