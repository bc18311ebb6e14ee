/*
 * Lays out one full-width row: a column that takes the leftover width, holding an optional
 * scrolling row of storage-choice chips above a caption, and a fixed square box at the end for the
 * caller's action. Which chip is selected is controlled by the caller, since the row holds no
 * state apart from the chips' scroll position.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Clicking a chip only reports its path through onSelect, so the highlight moves only after the
 * caller passes a new selectedPath.
 */
@Composable
fun FileStorageRow(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    choices: List<FileStorageChoice> = emptyList(),
    selectedPath: String? = null,
    onSelect: (String) -> Unit = {},
    action: @Composable () -> Unit,
) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp, end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (choices.isNotEmpty()) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip is selected when its path equals selectedPath, so a null selectedPath
                    // selects none and choices that share a path are highlighted together.
                    choices.forEach { choice ->
                        FilterChip(
                            selected = choice.path == selectedPath,
                            onClick = { onSelect(choice.path) },
                            label = {
                                Text(choice.name, maxLines = 1)
                            },
                        )
                    }
                }
            }
            // The caption is skipped when a chip already shows the same label.
            if (text.isNotBlank() && choices.none { it.name == text }) {
                // A blank text hides the caption even with no chips. With a chip named
                // "Downloads", a text of "Downloads" is hidden, but "Downloads folder" is shown.
                BasicText(
                    text,
                    modifier = Modifier.padding(vertical = 8.dp),
                    style = style,
                )
            }
        }
        // The action sits centered in a fixed 48dp square, whatever size its content is.
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            action()
        }
    }
}
