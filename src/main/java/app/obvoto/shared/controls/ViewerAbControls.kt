/*
 * Renders the A–B loop controls of a viewer: a loop toggle, and the A and B markers with optional
 * trim and GIF actions. Marker times arrive as already formatted strings, which viewerAbTimestamp
 * can produce from milliseconds, and null means the marker is unset. Every action is a caller
 * callback, so these controls hold no state of their own and only show what they are given.
 * ViewerAbControls picks a full or compact layout and, in the compact one, hands each marker to
 * AbTimeChip.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.padStart
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * Formats as mm:ss.mmm with zero padding, and minutes never wrap into hours: 3,723,456 ms gives
 * 62:03.456, and longer times just widen the minutes field.
 */
internal fun viewerAbTimestamp(ms: Long): String {
    val minutes = (ms / 60_000).toString().padStart(2, '0')
    val seconds = (ms / 1_000 % 60).toString().padStart(2, '0')
    val millis = (ms % 1_000).toString().padStart(3, '0')
    return "$minutes:$seconds.$millis"
}

/**
 * The label is white while inactive, and activeTint is used only when active is true; active is
 * also passed on to ViewerTextAction.
 */
@Composable
internal fun ViewerAbLoopButton(
    active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier,
    compact: Boolean = false, enabled: Boolean = true, activeTint: Color = Color.White,
) = ViewerTextAction("A–B", "A–B loop", onClick, modifier, enabled, compact, if (active) activeTint else Color.White, active)

@Composable
internal fun ViewerAbControls(
    start: String?, end: String?,
    onStart: () -> Unit, onEnd: () -> Unit, onClear: () -> Unit,
    modifier: Modifier = Modifier, compactBackground: Color? = null,
    onTrim: (() -> Unit)? = null, onGif: (() -> Unit)? = null,
    trimIcon: @Composable () -> Unit = { ViewerTrimIcon() },
    clearIcon: (@Composable (clear: () -> Unit) -> Unit)? = null,
) {
    // A null compactBackground selects the plain text-button layout, where onTrim and onGif are
    // not used; a non-null one selects the compact chips, where clearIcon is not used.
    if (compactBackground == null) Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
        TextButton(onStart) { Text("A · ${start ?: "Set"}", color = Color.White) }
        TextButton(onEnd) { Text("B · ${end ?: "Set"}", color = Color.White) }
        // The caller's icon receives onClear and decides when to call it; without a clearIcon this
        // layout offers no way to clear.
        clearIcon?.invoke(onClear)
    } else {
        val shape = RoundedCornerShape(6.dp)
        // The fixed 30 dp height lets fillMaxHeight in each child give every box and chip the same
        // height.
        Row(modifier.height(30.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // The GIF and trim boxes appear only when their callbacks are given, and they always
            // come before the A and B chips.
            onGif?.let { action -> Box(Modifier.width(34.dp).fillMaxHeight().background(compactBackground, shape)
                .clickable(role = Role.Button, onClick = action).semantics { contentDescription = "Create GIF from selected A–B range" }, contentAlignment = Alignment.Center) {
                Text("GIF", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            } }
            onTrim?.let { action -> Box(Modifier.width(30.dp).fillMaxHeight().background(compactBackground, shape)
                .clickable(role = Role.Button, onClick = action).semantics { contentDescription = "Trim selected A–B range" }, contentAlignment = Alignment.Center) { trimIcon() } }
            AbTimeChip("A", start, compactBackground, onStart, onClear)
            AbTimeChip("B", end, compactBackground, onEnd, onClear)
        }
    }
}

// Tap sets the marker, long press or the × button clears the loop.
@Composable
private fun AbTimeChip(marker: String, time: String?, background: Color, onSet: () -> Unit, onClear: () -> Unit) {
    // One rounded background spans both the marker area and its × button.
    Row(
        Modifier.fillMaxHeight().background(background, RoundedCornerShape(6.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tap calls onSet and long press calls onClear. An unset marker shows only its letter,
        // such as A, and a set one shows the letter and time, such as A 00:05.250.
        Box(
            Modifier.fillMaxHeight()
                .combinedClickable(role = Role.Button, onClick = onSet, onLongClick = onClear)
                .semantics { contentDescription = "$marker: ${time ?: "not set"}; tap to set or clear" }
                .padding(start = 6.dp, end = 4.dp),
            contentAlignment = Alignment.Center,
        ) { Text(time?.let { "$marker $it" } ?: marker, color = Color.White, fontSize = 12.sp, softWrap = false, maxLines = 1) }
        // This separate × target clears the loop with a single tap.
        Box(
            Modifier.width(24.dp).fillMaxHeight().clickable(role = Role.Button, onClick = onClear)
                .semantics { contentDescription = "Clear A–B loop from $marker" },
            contentAlignment = Alignment.Center,
        ) { Text("×", color = Color.White, fontSize = 16.sp) }
    }
}
