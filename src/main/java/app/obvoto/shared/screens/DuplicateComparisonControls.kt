/*
 * Two stateless composables for a duplicate comparison screen: a header row and a playback seek
 * slider. The header places a close button, a centered group label and caller content in a row.
 * The slider reports drags through onSeek and the end of a drag through onSeekFinished, so the
 * caller holds the position and passes it back as fraction.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

/**
 * Header row for duplicate comparison: a close button in the leading slot,
 * the centered group label, and caller-supplied content in the trailing slot.
 */
@Composable
fun DuplicateComparisonHeader(
    groupNumber: Int,
    groupCount: Int,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    closeEnabled: Boolean = true,
    leadingModifier: Modifier = Modifier,
    trailingModifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both side boxes take their size from the caller's modifiers, and giving them equal
        // widths keeps the label centered on the whole row.
        Box(leadingModifier, contentAlignment = Alignment.Center) {
            TextButton(onClick = onClose, enabled = closeEnabled) { Text("Close") }
        }
        // The label takes all width the side boxes leave. Only the count is raised to at least 1,
        // so groupNumber 0 with groupCount 0 reads "Group 0 of 1".
        Text(
            text = "Group $groupNumber of ${groupCount.coerceAtLeast(1)}",
            modifier = Modifier.Companion.weight(1f),
            textAlign = TextAlign.Center,
        )
        Box(trailingModifier, contentAlignment = Alignment.Center) { trailing() }
    }
}

/**
 * Seek slider for duplicate comparison playback. The fraction is clamped to
 * 0..1 and the description is exposed as the slider's content description.
 */
@Composable
fun DuplicateComparisonSeek(
    fraction: Float,
    description: String,
    onSeek: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The Slider uses its default 0..1 range, so an input of 1.3 draws the thumb at 1.
    val clampedFraction = fraction.coerceIn(0f, 1f)
    // Keying remember on description keeps the same semantics lambda across recompositions until
    // the text changes.
    val semanticsDescription: SemanticsPropertyReceiver.() -> Unit =
        remember(description) { { contentDescription = description } }
    Slider(
        value = clampedFraction,
        onValueChange = onSeek,
        onValueChangeFinished = onSeekFinished,
        enabled = enabled,
        modifier = modifier.semantics(properties = semanticsDescription),
    )
}
