/*
 * Renders the editor controls for a text's start and end times: a pair of boundary cards, and a
 * range slider with a tick ruler drawn beneath it. TextTimingCards and TextTimingRange only
 * display the TextCompositionTiming they receive and report edits through callbacks, so the caller
 * must apply each change and pass a new timing back before the handles or labels move. Inside
 * TextTimingRange the slider and ruler share one trackInset, so a given millisecond falls at the
 * same x on both. drawLabel places the ruler's clock labels and its A and B markers.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package app.obvoto.shared.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToLong
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Start and end offsets in milliseconds, plus the full duration they are measured against; the
 * internal constructor limits creation to this module, and no ordering between the fields is
 * enforced here.
 */
data class TextCompositionTiming internal constructor(
    val startMillis: Long,
    val endMillis: Long,
    val durationMillis: Long,
)

/**
 * Lays out one card per TextTimingBoundary entry; a faint 1 dp divider splits each card into a
 * wide tap area that calls onEdit and a 52 dp tap area that calls onCapture, both announced as
 * buttons with the boundary's descriptions.
 */
@Composable
internal fun TextTimingCards(
    timing: TextCompositionTiming,
    surface: androidx.compose.ui.graphics.Color,
    textStyle: TextStyle,
    timeLabel: (Long) -> String,
    onEdit: (TextTimingBoundary) -> Unit,
    onCapture: (TextTimingBoundary) -> Unit
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        TextTimingBoundary.entries.forEach { boundary ->
            val value = if (boundary == TextTimingBoundary.START) timing.startMillis else timing.endMillis
            Row(
                Modifier.weight(1f).height(80.dp)
                    .background(surface, RoundedCornerShape(16.dp))
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    Modifier.weight(1f).fillMaxHeight().semantics {
                        contentDescription = boundary.editDescription
                    }.clickable(role = Role.Button, onClick = { onEdit(boundary) }),
                    contentAlignment = Alignment.Center
                ) {
                    BasicText(
                        "${boundary.marker} · ${boundary.title}\n${timeLabel(value)}",
                        style = textStyle.copy(fontSize = 12.sp, textAlign = TextAlign.Center)
                    )
                }
                Box(Modifier.width(1.dp).height(44.dp).background(textStyle.color.copy(alpha = 0.15f)))
                Box(
                    Modifier.width(52.dp).fillMaxHeight().semantics {
                        contentDescription = boundary.captureDescription
                    }.clickable(role = Role.Button, onClick = { onCapture(boundary) }),
                    contentAlignment = Alignment.Center
                ) {
                    BasicText(
                        "▶\nSet at\nplayhead",
                        style = textStyle.copy(fontSize = 10.sp, textAlign = TextAlign.Center)
                    )
                }
            }
        }
    }
}

/**
 * Feeds the current timing into a RangeSlider and reports each drag as a single boundary change in
 * whole milliseconds, then calls onAdjustmentFinished when the gesture ends; the ruler is drawn
 * from the same timing, not from the slider's internal state.
 */
@Composable
internal fun TextTimingRange(
    timing: TextCompositionTiming,
    enabled: Boolean,
    textStyle: TextStyle,
    accent: androidx.compose.ui.graphics.Color,
    clockLabel: (Long) -> String,
    trackInset: Dp = 24.dp,
    onAdjustment: (TextTimingBoundary, Long) -> Unit,
    onAdjustmentFinished: () -> Unit
) {
    // A zero or negative duration is treated as 1 ms so the slider range is never empty; a
    // duration of 0 gives a 0f..1f range.
    val maximum = timing.durationMillis.coerceAtLeast(1L).toFloat()
    val startValue = timing.startMillis.toFloat().coerceIn(0f, maximum)
    // The end is held at or after the start, so a timing whose end precedes its start shows as a
    // zero-width range; with start 4000, end 3000 and duration 10000 the slider shows 4000..4000.
    val endValue = timing.endMillis.toFloat().coerceIn(startValue, maximum)
    val rangeColors = SliderDefaults.colors(
        activeTrackColor = accent,
        inactiveTrackColor = accent.copy(alpha = 0.24f)
    )
    // The timing ruler is time, not reading direction. Keep it LTR on RTL devices so the
    // time origin and playback direction stay left to right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The horizontal padding is trackInset minus 7 dp, half the 14 dp handle width, so the
            // thumb centres at the range ends line up with the ruler's first and last ticks, which
            // sit exactly trackInset from each edge.
            RangeSlider(
                value = startValue..endValue,
                onValueChange = { range ->
                    val startDistance = abs(range.start - startValue)
                    val endDistance = abs(range.endInclusive - endValue)
                    // Report only the handle that moved more; ties go to the start handle and
                    // moves under half a millisecond are ignored.
                    val changedStart = startDistance >= 0.5f && startDistance >= endDistance
                    if (changedStart) {
                        // With handles at 1000..5000, a reported range of 1200.4..5000 gives
                        // distances 200.4 and 0, so START is sent as 1200; a range of 1000.3..5000
                        // sends nothing.
                        onAdjustment(TextTimingBoundary.START, range.start.roundToLong())
                    } else if (endDistance >= 0.5f) {
                        onAdjustment(TextTimingBoundary.END, range.endInclusive.roundToLong())
                    }
                },
                onValueChangeFinished = onAdjustmentFinished,
                valueRange = 0f..maximum,
                enabled = enabled,
                startThumb = {
                    TextTimingThumb(TextTimingBoundary.START, accent, enabled)
                },
                endThumb = {
                    TextTimingThumb(TextTimingBoundary.END, accent, enabled)
                },
                track = { rangeState ->
                    SliderDefaults.Track(
                        rangeSliderState = rangeState,
                        modifier = Modifier.height(4.dp),
                        enabled = enabled,
                        colors = rangeColors,
                        drawStopIndicator = null,
                        thumbTrackGapSize = 0.dp
                    )
                },
                modifier = Modifier.fillMaxWidth().height(48.dp)
                    .padding(horizontal = trackInset - 7.dp)
            )
            // Gets the same inset on both sides as the slider, so its ticks line up with the
            // track.
            TextTimingRuler(
                timing = timing,
                textStyle = textStyle,
                accent = accent,
                startInset = trackInset,
                endInset = trackInset,
                clockLabel = clockLabel
            )
        }
    }
}

/**
 * Draws a 3 by 22 dp bar centred in a 14 by 32 dp touch box; that box width is what the slider
 * padding in TextTimingRange is based on.
 */
@Composable
private fun TextTimingThumb(
    boundary: TextTimingBoundary,
    accent: androidx.compose.ui.graphics.Color,
    enabled: Boolean
) {
    // The handle is a thin accent bar, dimmed while disabled.
    Box(
        Modifier.size(14.dp, 32.dp).semantics {
            contentDescription = boundary.editDescription + " handle"
        },
        contentAlignment = Alignment.Center
    ) {
        Box(Modifier.size(3.dp, 22.dp).background(accent.copy(alpha = if (enabled) 1f else 0.38f), RoundedCornerShape(2.dp)))
    }
}

/**
 * Draws 13 ticks that split the usable width into 12 equal segments, labels every fourth one with
 * a clock time, and places the A and B markers for start and end above those labels in proportion
 * to the duration.
 */
@Composable
private fun TextTimingRuler(
    timing: TextCompositionTiming,
    textStyle: TextStyle,
    accent: androidx.compose.ui.graphics.Color,
    startInset: Dp,
    endInset: Dp,
    clockLabel: (Long) -> String
) {
    val measurer = rememberTextMeasurer()
    Canvas(Modifier.fillMaxWidth().height(38.dp)) {
        val left = startInset.toPx()
        // The usable width excludes both insets and is kept at least 1 px, so positions stay
        // finite on a very narrow canvas.
        val width = (size.width - endInset.toPx() - left).coerceAtLeast(1f)
        // Same 1 ms floor as the slider, which keeps the marker division below from dividing by
        // zero.
        val duration = timing.durationMillis.coerceAtLeast(1L)
        repeat(13) { index ->
            val trackSegment = 12
            // Tick times use Long integer division and so round down: a duration of 10000 at index
            // 4 gives 40000 / 12 = 3333 ms, while x is computed in Float without rounding.
            val each = duration * index / trackSegment
            val x = left + width * index / trackSegment
            // Indices 0, 4, 8 and 12 are major: they get 8 dp ticks and a label whose baseline
            // sits 32 dp from the top, while the others get 4 dp ticks and no label.
            val major = index % 4 == 0
            drawLine(
                color = textStyle.color.copy(alpha = 0.31f),
                start = Offset(x, 0f),
                end = Offset(x, if (major) 8.dp.toPx() else 4.dp.toPx())
            )
            if (major) drawLabel(measurer, clockLabel(each), x, 32.dp, textStyle.copy(color = textStyle.color.copy(alpha = 0.75f)))
        }
        val emphasized = textStyle.copy(color = accent, fontWeight = FontWeight.Bold)
        listOf(
            "A" to timing.startMillis,
            "B" to timing.endMillis
        ).forEach { (marker, value) ->
            val x = left + (value.toDouble() / duration).toFloat() * width
            drawLabel(measurer, marker, x, 16.dp, emphasized)
        }
    }
}

/**
 * Draws a single-line label centred horizontally on centerX, with its first baseline at the given
 * distance from the top of the canvas.
 */
private fun DrawScope.drawLabel(
    measurer: TextMeasurer,
    text: String,
    centerX: Float,
    vertical: Dp,
    textStyle: TextStyle
) {
    val layout = measurer.measure(text = text, style = textStyle, maxLines = 1)
    // The clamp keeps the label inside the canvas, so edge labels such as the 0 and full-duration
    // ticks are pushed inward rather than clipped; a label wider than the canvas is pinned to x =
    // 0.
    val x = (centerX - layout.size.width / 2f).coerceIn(0f, (size.width - layout.size.width).coerceAtLeast(0f))
    // Subtracting firstBaseline turns the requested baseline position into the top-left y that
    // drawText expects.
    val y = vertical.toPx() - layout.firstBaseline
    drawText(layout, topLeft = Offset(x, y))
}
