/*
 * Compose pieces for a video editor's trim screen: a toolbar with close and Done actions around
 * caller-supplied content, a tappable timestamp button, a start/duration/end summary row, and a
 * row of cut-out boundary buttons. EditorTrimTimeButton is the shared building block that the
 * summary and boundary rows lay out side by side with equal weights. It turns a timestamp into
 * text with TrimTimeStep.label and gives accessibility services only the label it is passed. Taps
 * are only reported through callbacks, and the toolbar's pulse animation is the only state kept
 * here.
 */
package app.obvoto.shared.editor

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.CompactIconAction

@Composable
fun EditorVideoPanelToolbar(
    closeLabel: String,
    doneLabel: String,
    closeIcon: Painter,
    onClose: () -> Unit,
    onDone: () -> Unit,
    pulseDone: Boolean,
    modifier: Modifier = Modifier,
    centerInToolbar: Boolean = false,
    center: @Composable () -> Unit,
) {
    // Repeating scale pulse on the Done label to draw attention to it.
    val doneScale = if (pulseDone) {
        // Initial and target values are both 1f, so all the motion comes from the keyframes. When
        // pulseDone is false no transition is created and the scale stays at 1f.
        rememberInfiniteTransition(label = "Video edit Done").animateFloat(
            initialValue = 1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                keyframes {
                    // In each 1300 ms cycle the scale rises to 1.12 at 260 ms, returns to 1 at
                    // 520, rises to 1.08 at 780 and returns to 1 at 1040. It then rests at 1 until
                    // the cycle repeats, giving two beats and a pause.
                    durationMillis = 1300
                    1.12f at 260
                    1f at 520
                    1.08f at 780
                    1f at 1040
                },
            ),
            label = "Done scale",
        )
    } else {
        null
    }
    Row(
        modifier = modifier.padding(start = 8.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompactIconAction(
            label = closeLabel,
            onClick = onClose,
            modifier = Modifier
                .width(40.dp)
                .height(48.dp),
        ) {
            // The icon has no description of its own; closeLabel is handed to CompactIconAction
            // instead.
            Image(
                painter = closeIcon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
        // When centerInToolbar is true, this 32 dp gap comes after the close button and before the
        // weighted center box.
        if (centerInToolbar) {
            Spacer(Modifier.width(32.dp))
        }
        // weight(1f) gives this box all the width left after the close and Done actions, so
        // center() is centered in the gap between them.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            center()
        }
        CompactIconAction(
            label = doneLabel,
            onClick = onDone,
            modifier = Modifier
                .widthIn(min = 64.dp)
                .height(38.dp),
        ) {
            BasicText(
                text = doneLabel,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .graphicsLayer {
                        // The animated value is read inside the graphicsLayer block, so each frame
                        // updates only the layer's scale and does not recompose the Row. The
                        // clearAndSetSemantics that follows stops the text from being announced
                        // separately.
                        val scale = doneScale?.value ?: 1f
                        scaleX = scale
                        scaleY = scale
                    }
                    .clearAndSetSemantics {},
                style = MaterialTheme.typography.labelLarge.copy(color = Color.White),
                maxLines = 1,
            )
        }
    }
}

@Composable
fun EditorTrimTimeButton(
    timestamp: Long,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    caption: String? = null,
    stacked: Boolean = false,
    color: Color = MaterialTheme.colorScheme.primary,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    horizontalPadding: Dp = 8.dp,
) {
    val value = TrimTimeStep.label(timestamp)
    // With caption "1 Start" and stacked true, the text is "1 Start", a newline, then the
    // formatted value, which is why stacked allows two lines. Without stacked, the caption and
    // value are joined by a space on one line.
    val text = if (caption == null) value else caption + (if (stacked) "\n" else " ") + value
    // The 48 dp minimum height keeps the touch target usable. The merged semantics node is
    // described by label rather than by the visible text.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = label }
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = text,
            style = style.copy(color = color, textAlign = TextAlign.Center),
            maxLines = if (stacked) 2 else 1,
        )
    }
}

@Composable
fun EditorTrimBoundarySummary(
    start: Long?,
    end: Long?,
    duration: String,
    durationLabel: String,
    startLabel: String,
    endLabel: String,
    onStart: () -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // Below 226 dp of available width, the time buttons drop from 12 sp to 10 sp text.
        val compact = maxWidth < 226.dp
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null start or end simply leaves that button out of the row.
            start?.let {
                EditorTrimTimeButton(
                    timestamp = it,
                    label = startLabel,
                    onClick = onStart,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = if (compact) 10.sp else 12.sp),
                    horizontalPadding = 2.dp,
                )
            }
            // When start is null, the duration takes weight 1f and fills the left side. Otherwise
            // it is measured at no less than 44 dp, and the start and end buttons split the
            // remaining width equally.
            BasicText(
                text = duration,
                modifier = Modifier
                    .widthIn(min = 44.dp)
                    .then(if (start == null) Modifier.weight(1f) else Modifier)
                    .semantics { contentDescription = "$durationLabel: $duration" },
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = Color.White,
                    textAlign = TextAlign.Center,
                ),
            )
            end?.let {
                EditorTrimTimeButton(
                    timestamp = it,
                    label = endLabel,
                    onClick = onEnd,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = if (compact) 10.sp else 12.sp),
                    horizontalPadding = 2.dp,
                )
            }
        }
    }
}

@Composable
fun EditorCutoutBoundaries(
    times: List<Long>,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The times are read in pairs: an even index is a section start, an odd index its end, and
        // the section number is index / 2 + 1. For example, index 3 gives "2 End" and the label
        // "Section 2 End", while onSelect receives the flat index 3.
        times.forEachIndexed { index, time ->
            val prefix = "${index / 2 + 1} ${if (index % 2 == 0) "Start" else "End"}"
            EditorTrimTimeButton(
                timestamp = time,
                label = "Section $prefix",
                onClick = { onSelect(index) },
                modifier = Modifier.weight(1f),
                caption = prefix,
                stacked = true,
                color = Color.White,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
                horizontalPadding = 2.dp,
            )
        }
    }
}
