/*
 * Stacks, in a full-width column, a two-tab single/range switch, a status line, and a row of
 * removable album chips. The chip row appears only while albums are chosen. Tab 0 means single and
 * tab 1 means range; a tab change reports modes.onRangeChange(index == 1). Removing a chip hands
 * the album's path to onUnselect. The caller then updates selected, since nothing here changes the
 * list.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.ConnectedChoiceTabs

/**
 * The albums chosen for a profile: the single/range selection switch, the status line, and one
 * removable chip per chosen album (with the caller's [preview] before its name).
 */
@Composable
internal fun ProfileAlbumSelection(
    selected: List<ProfileAlbumChoice>,
    status: String,
    onUnselect: (String) -> Unit,
    modes: ProfileAlbumSelectionModes,
    modifier: Modifier = Modifier,
    preview: @Composable (ProfileAlbumChoice) -> Unit = {},
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label order must follow the index mapping below: single description first, range
        // description second.
        ConnectedChoiceTabs(
            labels = listOf(modes.singleDescription, modes.rangeDescription),
            selected = if (modes.range) 1 else 0,
            onSelect = { modes.onRangeChange(it == 1) },
        )
        Text(status, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.bodyMedium)
        // With no albums chosen, the chip row is left out entirely, so only the tabs and the
        // status take space.
        if (selected.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are keyed by path, so each path may appear only once in selected.
                // Compose's lazy lists reject repeated keys.
                items(selected, key = { it.path }) { choice ->
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    ) {
                        // The 48dp minimum height matches the remove button. Only the start is
                        // padded because the button's own 48dp box spaces the end.
                        Row(
                            Modifier.heightIn(min = 48.dp).padding(start = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The caller's preview comes before the name. By default it draws
                            // nothing.
                            preview(choice)
                            // The name stays on one line and is cut with an ellipsis, so long
                            // names do not make a chip taller.
                            Text(choice.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The bare "×" is given a "Remove <name>" description for screen
                            // readers, while the click passes the path, not the name.
                            IconButton(
                                { onUnselect(choice.path) },
                                Modifier.size(48.dp).semantics { contentDescription = "Remove ${choice.name}" },
                            ) { Text("×", style = MaterialTheme.typography.titleLarge) }
                        }
                    }
                }
            }
        }
    }
}
