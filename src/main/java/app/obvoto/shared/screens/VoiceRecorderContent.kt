/*
 * Lays out a padded column: a large centered elapsed time, a status line announced to screen
 * readers, the record button, the recordings list and the caller's footer at the end.
 * recordEnabled gates only the record button and rowsEnabled only the row buttons. The caller sets
 * the two separately. Play, Attach and Delete each pass the row's id, while onRecord takes none.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The voice recorder: the elapsed time and status, the record button, then the saved recordings,
 * each with play, attach (when the recorder was opened from a note) and delete. Row actions are
 * off while [rowsEnabled] is false, e.g. during a recording.
 */
@Composable
fun VoiceRecorderContent(
    elapsed: String,
    message: String,
    records: List<RecordingRow>,
    recordLabel: String,
    recordEnabled: Boolean,
    rowsEnabled: Boolean,
    canAttach: Boolean,
    onRecord: () -> Unit,
    onPlay: (String) -> Unit,
    onAttach: (String) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle.Default,
    footer: @Composable () -> Unit = {},
) {
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // copy keeps the caller's style and only raises the size to 40sp for the elapsed time.
        Text(elapsed, Modifier.align(Alignment.CenterHorizontally), style = textStyle.copy(fontSize = 40.sp))
        // A polite live region has screen readers announce each new status once current speech ends.
        Text(
            message,
            Modifier.align(Alignment.CenterHorizontally).semantics { liveRegion = LiveRegionMode.Polite },
            style = textStyle,
        )
        // The label comes from the caller. The button spans the full width and is at least 56dp
        // tall.
        Button(onRecord, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = recordEnabled) { Text(recordLabel) }
        // weight(1f) gives the list whatever height is left after the fixed rows and the footer.
        // The footer stays at the bottom and the list scrolls inside that space.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Rows are keyed by record id, so ids must be unique within records.
            items(records, key = { it.id }) { record ->
                Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
                    /**
                     * The weighted name column takes the space the buttons leave, so a long name
                     * is cut with an ellipsis instead of pushing the buttons off the row.
                     */
                    Column(Modifier.weight(1f)) {
                        Text(record.name, style = textStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The duration string is shown as given, at 12sp.
                        Text(record.duration, style = textStyle.copy(fontSize = 12.sp))
                    }
                    TextButton({ onPlay(record.id) }, enabled = rowsEnabled) { Text("Play") }
                    /**
                     * When canAttach is false, Attach is left out rather than disabled, so the row
                     * shows only Play and Delete.
                     */
                    if (canAttach) TextButton({ onAttach(record.id) }, enabled = rowsEnabled) { Text("Attach") }
                    TextButton({ onDelete(record.id) }, enabled = rowsEnabled) { Text("Delete") }
                }
            }
        }
        // The footer comes after the weighted list, so it always sits at the bottom of the column.
        footer()
    }
}
