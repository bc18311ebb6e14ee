@file:OptIn(ExperimentalMaterial3Api::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.absoluteValue
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Seek track for the fullscreen player, built on M3 Slider so the knob's drag, semantics, and keyboard
 * handling are reused. The thumb is a small circle and the track is drawn on a Canvas: the inactive bar,
 * the elapsed bar up to the current position while enabled, and an optional loop-range overlay. Value
 * changes go to [onScrub] and [onCommit], [onCancel] fires on a canceled drag, and [label] is exposed as
 * the content description. Drag mechanics stay the Slider's.
 */
@Composable
fun ViewerTimelineSlider(
    /** Playback position; non-finite values show as 0, others are clamped to 0..1. */
    fraction: Float,
    onScrub: (Float) -> Unit,
    onCommit: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Color = MaterialTheme.colorScheme.primary,
    inactive: Color = Color.White.copy(alpha = 0.30f),
    thumbColor: Color = Color.White,
    /** Loop-range overlay rendered over the track, or null to draw none. */
    loop: ClosedFloatingPointRange<Float>? = null,
    onCancel: () -> Unit = {},
    label: String = "Seek video",
) {
    val source = remember { MutableInteractionSource() }
    // Holding the latest onCancel lets the running collector call the current lambda without
    // restarting the effect.
    val cancelState = rememberUpdatedState(onCancel)
    // The key is the remembered source, so one collector lives as long as this slider stays in
    // composition.
    LaunchedEffect(source) {
        source.interactions.collect { if (it is DragInteraction.Cancel) cancelState.value() }
    }
    // The magnitude check is false for NaN and both infinities, which show as 0; finite values are
    // clamped, so 1.4 becomes 1 and -0.2 becomes 0.
    val position = if (fraction.absoluteValue <= Float.MAX_VALUE) fraction.coerceIn(0f, 1f) else 0f
    Slider(
        value = position,
        onValueChange = onScrub,
        modifier = modifier.semantics { contentDescription = label },
        enabled = enabled,
        onValueChangeFinished = onCommit,
        interactionSource = source,
        thumb = { Box(Modifier.size(12.dp).background(thumbColor, CircleShape)) },
        track = {
            Canvas(Modifier.fillMaxWidth().height(6.dp)) {
                // Full inactive bar, elapsed bar while enabled, then the thicker loop band on top.
                drawSegment(0f, 1f, inactive, 3f)
                if (enabled) drawSegment(0f, position, active, 3f)
                // Loop ends are clamped only by xOf, and a reversed range is skipped by
                // drawSegment.
                loop?.let { drawSegment(it.start, it.endInclusive, active.copy(alpha = 0.63f), 6f) }
            }
        },
    )
}

/**
 * Maps 0..1 to a pixel x, mirrored in right-to-left layouts; with a 200 px width, 0.25 gives 50
 * px, or 150 px when mirrored.
 */
private fun DrawScope.xOf(value: Float): Float {
    val fraction = value.coerceIn(0f, 1f)
    return size.width * if (layoutDirection == LayoutDirection.Rtl) 1f - fraction else fraction
}

private fun DrawScope.drawSegment(start: Float, end: Float, color: Color, width: Float) {
    // An empty or reversed range draws nothing, so position 0 or a loop whose start equals its end
    // leaves no round-capped dot.
    if (start < end) {
        val y = size.height / 2f
        // The width argument is in dp and is converted to pixels here.
        drawLine(color, Offset(xOf(start), y), Offset(xOf(end), y), width.dp.toPx(), StrokeCap.Round)
    }
}

/**
 * Label drawn on a single line without soft wrapping.
 */
@Composable
fun ViewerSingleLineLabel(value: String, style: TextStyle, modifier: Modifier = Modifier) {
    BasicText(text = value, modifier = modifier, style = style, softWrap = false, maxLines = 1)
}
