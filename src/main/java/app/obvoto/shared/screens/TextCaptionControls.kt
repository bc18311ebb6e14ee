/*
 * Draws a caption-speed panel with a word-by-word switch and minus/plus steppers around a
 * words-per-second readout, laid out in one of three ways chosen by the placement. TIMING gives a
 * compact inline card, MOTION drops the switch, and other placements use the plain stacked layout.
 * No state is kept here: the caller supplies wordCaptions and rate and updates them through
 * onToggle and onStep. CaptionStep is the shared stepper button.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

@Composable
fun TextCaptionControls(
    placement: CaptionControlsPlacement,
    wordCaptions: Boolean,
    rate: Double,
    enabled: Boolean,
    textStyle: TextStyle,
    surface: Color,
    controlBackground: Color,
    onToggle: (Boolean) -> Unit,
    onStep: (Int) -> Unit
) {
    // Only TIMING uses the inline layout; every other placement takes the else branches below.
    val inline = placement == CaptionControlsPlacement.TIMING
    val motion = placement == CaptionControlsPlacement.MOTION
    // The inline layout wraps everything in a rounded surface card with padding, while other
    // layouts just fill the width.
    Column(
        if (inline) Modifier.fillMaxWidth().background(surface, RoundedCornerShape(16.dp)).padding(horizontal = 8.dp, vertical = 6.dp)
        else Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // MOTION has no word-captions switch, so its panel starts with the rate heading.
        if (!motion) {
            val scheme = MaterialTheme.colorScheme; val rowHeight = if (inline) 52.dp else 48.dp
            Row(Modifier.heightIn(min = rowHeight), verticalAlignment = Alignment.CenterVertically) {
                // Inline adds a second subtitle line and a slightly smaller font; weight(1f)
                // pushes the switch to the row's end.
                BasicText(if (inline) "One word at a time\nShows words in sequence" else "One word at a time", Modifier.weight(1f), textStyle.copy(fontSize = if (inline) 13.sp else 14.sp))
                // The visible title is passed empty because the text beside it already shows it.
                // The screen-reader name comes from the placement's switchLabel.
                SettingsToggleRow("", wordCaptions, enabled, textStyle, scheme.primary, scheme.onPrimary, scheme.surfaceVariant, scheme.onSurfaceVariant, scheme.outline, minHeight = 48.dp, accessibilityLabel = placement.switchLabel, compact = true, onChange = onToggle)
            }
        }
        // Inline draws a 1dp divider tinted at 12% of the text colour. Other placements get a
        // "Words per second" heading, with MOTION using larger top spacing and font.
        if (inline) Box(Modifier.fillMaxWidth().height(1.dp).background(textStyle.color.copy(alpha = 0.12f))) else BasicText("Words per second", Modifier.padding(start = if (motion) 4.dp else 8.dp, top = if (motion) 12.dp else 8.dp, bottom = if (motion) 4.dp else 8.dp), textStyle.copy(fontSize = if (motion) 14.sp else 13.sp))
        Row(Modifier.fillMaxWidth().heightIn(min = if (inline) 56.dp else 48.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Only inline puts the rate label inside the stepper row, taking the space left after
            // the fixed-width controls.
            if (inline) BasicText("Words per second\nHow fast words appear", Modifier.weight(1f), textStyle.copy(fontSize = 12.sp))
            // Sends a delta of -1. The caller applies it to rate, and no bound is enforced here.
            CaptionStep("\u2212", placement.slower, inline, enabled, textStyle, controlBackground) { onStep(-1) }
            // Inline fixes the readout at 90dp so the label keeps its width; otherwise it
            // stretches between the buttons. Only ENTRY gets a filled background. Inline with word
            // captions off dims the text to 45%. For example, rate 1.5 shows "1.5 words/sec".
            Box(
                (if (inline) Modifier.width(90.dp) else Modifier.weight(1f))
                    .heightIn(min = 48.dp)
                    .background(if (placement == CaptionControlsPlacement.ENTRY) surface else Color.Transparent, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) { BasicText("$rate words/sec", style = textStyle.copy(color = textStyle.color.copy(alpha = if (inline && !wordCaptions) .45f else 1f), fontSize = if (inline) 12.sp else 14.sp, textAlign = TextAlign.Center)) }
            CaptionStep("+", placement.faster, inline, enabled, textStyle, controlBackground) { onStep(1) }
        }
    }
}

/**
 * Draws a square-ish stepper whose spoken description comes from desc instead of the glyph.
 */
@Composable
private fun CaptionStep(
    label: String,
    desc: String,
    inline: Boolean,
    enabled: Boolean,
    textStyle: TextStyle,
    controlBackground: Color,
    onClick: () -> Unit
) {
    // Inline buttons are 40dp wide, others 48dp, with a 48dp minimum height in both cases. When
    // enabled is false the click is ignored, but the button still draws.
    Box(
        (if (inline) Modifier.width(40.dp) else Modifier.width(48.dp))
            .heightIn(min = 48.dp)
            .background(controlBackground, RoundedCornerShape(16.dp))
            .semantics { contentDescription = desc }
            .clickable(enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { BasicText(label, style = textStyle.copy(fontSize = 12.sp, textAlign = TextAlign.Center)) }
}
