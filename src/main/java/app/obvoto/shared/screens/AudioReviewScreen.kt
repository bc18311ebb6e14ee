/*
 * Renders an audio review screen as one column: a caller-supplied header, optional previous and
 * next group buttons, a track picker that opens a choice dialog, a seek slider with an m:ss
 * position and duration label, a play or pause button and an optional error line. All playback
 * state arrives as parameters, and every user action leaves through a callback. The only local
 * state is whether the track dialog is open.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.SettingsSlider

@Composable
fun AudioReviewScreen(
    tracks: List<String>,
    selectedTrack: Int,
    positionMillis: Long,
    durationMillis: Long,
    playing: Boolean,
    error: String?,
    onTrackSelected: (Int) -> Unit,
    onSeek: (Long) -> Unit,
    onTogglePlayback: () -> Unit,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    seekModifier: Modifier = Modifier,
    onGroup: ((Int) -> Unit)? = null,
) {
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        header()
        // The group row appears only when onGroup is supplied, and it reports -1 for previous and
        // 1 for next.
        onGroup?.let { group ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                OutlinedButton({ group(-1) }, Modifier.weight(1f).semantics { contentDescription = "Previous duplicate group" }) { Text("Previous group") }
                OutlinedButton({ group(1) }, Modifier.weight(1f).semantics { contentDescription = "Next duplicate group" }) { Text("Next group") }
            }
        }
        // remember keeps the dialog flag across recompositions. Confirming and dismissing both
        // close the dialog, and confirming then reports the chosen index.
        var choosing by remember { mutableStateOf(false) }
        // An empty list or an out-of-range selectedTrack gives an empty label instead of throwing.
        val track = tracks.getOrNull(selectedTrack).orEmpty()
        TextButton(
            onClick = { choosing = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "Audio version: $track" },
            enabled = tracks.isNotEmpty(),
        ) { Text(track, Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1); Text("▾") }
        if (choosing) ChoiceDialog("Audio version", tracks, { choosing = false; onTrackSelected(it) }, { choosing = false }, selectedTrack)
        // The range end is clamped to at least 1, so a zero duration still gives a valid 0f..1f
        // range while the slider is disabled. The slider's float value is truncated back to Long
        // for onSeek.
        SettingsSlider("Playback position", positionMillis.toFloat(), { onSeek(it.toLong()) }, seekModifier, 0f..durationMillis.coerceAtLeast(1).toFloat(), enabled = durationMillis > 0)
        Text("${audioReviewTime(positionMillis)} / ${audioReviewTime(durationMillis)}", Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Button(onTogglePlayback, Modifier.fillMaxWidth()) { Text(if (playing) "Pause" else "Play") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

// Formats a millisecond time as m:ss, treating negative values as zero.
private fun audioReviewTime(milliseconds: Long): String {
    // For example, 125000 ms gives 125 s and "2:05". Minutes are not capped, so 3700000 ms gives
    // "61:40".
    val seconds = milliseconds.coerceAtLeast(0) / 1000
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}
