/*
 * Renders an optional text label above a full-width linear progress bar whose mode depends on
 * whether a completion fraction is known. A null fraction selects the indeterminate bar, and any
 * non-null value selects the determinate bar, which reads its value through a lambda.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Progress indicator for one active backup/sync operation.
 *
 * Pass [fraction] when the operation has measurable totals and `null` to show an
 * indeterminate indicator.
 */
@Composable
fun BackupOperationProgress(
    fraction: Float?,
    modifier: Modifier = Modifier,
    label: String? = null,
    labelStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    height: Dp = 4.dp,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The label is a polite live region, so screen readers announce changes to its text
        // without interrupting speech already in progress.
        if (label != null) {
            BasicText(
                text = label,
                style = labelStyle,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // Both branches share this modifier, so switching between indeterminate and determinate
        // keeps the bar's width and thickness unchanged.
        val indicatorModifier = Modifier.fillMaxWidth().height(height)
        if (fraction == null) {
            LinearProgressIndicator(
                modifier = indicatorModifier,
                color = color,
                trackColor = trackColor,
            )
        } else {
            // Keying remember on fraction creates a new lambda only when the value changes, for
            // example when it goes from 0.4 to 0.5, and reuses it across recompositions with the
            // same value.
            val progress = remember(fraction) { { fraction } }
            LinearProgressIndicator(
                progress = progress,
                modifier = indicatorModifier,
                color = color,
                trackColor = trackColor,
            )
        }
    }
}
