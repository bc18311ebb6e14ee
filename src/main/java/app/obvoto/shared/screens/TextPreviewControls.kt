/*
 * Compose controls for a text preview's playback: a timeline row that shows current and total time
 * beside a slider mapping a 0–1 fraction to milliseconds, a play/pause icon button, and a speed
 * row with slower, reset and faster buttons around the current rate. All three take an enabled
 * flag and report changes only through their callbacks, so the caller owns position, playing state
 * and rate and must pass updated values back in.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.ViewerIconButton
import app.obvoto.shared.controls.ViewerSingleLineLabel
import app.obvoto.shared.controls.ViewerTimelineSlider

@Composable
internal fun TextPreviewTimeline(position: TextPreviewPosition, enabled: Boolean, timeLabel: (Long) -> String, textStyle: TextStyle, accent: Color, onSeek: (Long) -> Unit) {
    // Clamping to at least 1 keeps the fraction division off zero; with durationMillis 0 the label
    // shows timeLabel(1) as the total.
    val duration = position.durationMillis.coerceAtLeast(1L)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(112.dp).heightIn(min = 40.dp), contentAlignment = Alignment.Center) { ViewerSingleLineLabel("${timeLabel(position.currentMillis)} / ${timeLabel(duration)}", textStyle.copy(fontSize = 12.sp)) }
        // Scrubbing seeks at once: fraction 0.5 over a 90000 ms duration sends onSeek(45000), and
        // since onCommit does nothing, every scrub step is its own seek.
        ViewerTimelineSlider(fraction = (position.currentMillis.toDouble() / duration).toFloat(), onScrub = { onSeek((it.toDouble() * duration).toLong()) }, onCommit = {}, enabled = enabled, active = accent, inactive = accent.copy(alpha = 0.24f), thumbColor = accent, modifier = Modifier.weight(1f).padding(horizontal = 8.dp), label = "Text preview timeline")
    }
}

@Composable
internal fun TextPreviewPlayButton(playing: Boolean, artwork: Painter, enabled: Boolean, onClick: () -> Unit) {
    // Only the accessibility description is chosen here from playing; the artwork comes from the
    // caller, which must swap it itself.
    ViewerIconButton(artwork, if (playing) "Pause text preview" else "Play text preview", onClick, enabled = enabled, iconSize = 44.dp)
}

@Composable
internal fun TextPreviewSpeed(rate: Float, enabled: Boolean, textStyle: TextStyle, background: Color, onRateChange: (Float) -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        BasicText("Playback speed · preview only", Modifier.padding(8.dp), textStyle.copy(fontSize = 13.sp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Slower and faster send rate minus or plus 0.25 with no bound here, so the caller
            // sets any limits; from 1.0 they send 0.75 and 1.25. The label prints the raw Float,
            // such as "1.25×".
            command(background, enabled, onRateChange, textStyle, "≪", "Slower text preview", rate - 0.25f); Box(Modifier.weight(1f).semantics(mergeDescendants = false) { contentDescription = "Preview playback speed" }, contentAlignment = Alignment.Center) { BasicText("${rate}×", style = textStyle.copy(fontSize = 14.sp)) }
            command(background, enabled, onRateChange, textStyle, "×", "Reset text preview speed", 1f)
            command(background, enabled, onRateChange, textStyle, "≫", "Faster text preview", rate + 0.25f)
        }
    }
}

/**
 * Each command takes an equal weighted share of the row and sends its fixed value on tap; when
 * enabled is false, clicks are ignored.
 */
@Composable
private fun RowScope.command(background: Color, enabled: Boolean, onRateChange: (Float) -> Unit, textStyle: TextStyle, symbol: String, label: String, value: Float) {
    Box(Modifier.weight(1f).padding(2.dp).heightIn(min = 48.dp).background(background, RoundedCornerShape(16.dp)).semantics(mergeDescendants = false) { contentDescription = label }.clickable(enabled = enabled, role = Role.Button) { onRateChange(value) }, contentAlignment = Alignment.Center) { BasicText(symbol, style = textStyle.copy(fontSize = 12.sp)) }
}
