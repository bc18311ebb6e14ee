/*
 * Shows a modal bottom sheet of labelled actions and reports the chosen label's index through
 * onSelect. A header with a close action sits above either a stack of full-width buttons or a grid
 * of tiles whose column count depends on the available width. Neither callback hides the sheet
 * here, so closing it is left to the caller, which stops composing it. The file-level opt-in is
 * needed because ModalBottomSheet and its state are experimental Material 3 APIs.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ExperimentalMaterial3Api

/** Bottom sheet of actions: a list of buttons, or a grid of icon tiles when [icon] is set. */
@Composable
fun ActionMenuSheet(
    title: String,
    labels: List<String>,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
    closeIcon: @Composable () -> Unit,
    icon: (@Composable (Int, Modifier) -> Unit)? = null,
) {
    // Skipping the partially expanded state makes the sheet open at full height instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Scrolling lets a long label list grow past the screen height, and the padding applies
        // inside the scrolled content.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
        ) {
            // The close action calls the same onDismiss that the sheet uses for swipes and taps
            // outside it, so every way of closing reaches the caller the same way.
            ScreenHeader(
                title = title,
                titleStyle = MaterialTheme.typography.headlineSmall.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 22.sp,
                ),
            ) {
                HeaderAction("Close", onDismiss, icon = closeIcon)
            }
            // A null icon selects the button list. Any non-null icon selects the grid and is
            // invoked once for each label index.
            if (icon == null) {
                // The index passed to onSelect is the label's position in labels, so the caller
                // can map it back to its own list.
                labels.forEachIndexed { i, label ->
                    Button(
                        onClick = { onSelect(i) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .heightIn(min = 56.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.secondary,
                            contentColor = MaterialTheme.colorScheme.onSecondary,
                        ),
                    ) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else {
                // maxWidth here is the content width inside the 16dp side paddings. Adding 32dp
                // back compares the full sheet width to 600dp: content of 400dp gives 432dp and 3
                // columns, while 580dp gives 612dp and 6 columns.
                BoxWithConstraints {
                    // Wider sheets fit twice as many tiles per row
                    val columns = if (maxWidth + 32.dp >= 600.dp) 6 else 3
                    Column {
                        // Indices are split into rows of at most columns entries, so 7 labels with
                        // 3 columns become [0,1,2], [3,4,5] and [6].
                        labels.indices.toList().chunked(columns).forEach { rowIndices ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each tile gets weight 1, so tiles in a row share its width
                                // equally.
                                rowIndices.forEach { i ->
                                    Surface(
                                        onClick = { onSelect(i) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(4.dp)
                                            .heightIn(min = 88.dp),
                                        shape = RoundedCornerShape(12.dp),
                                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                                    ) {
                                        // The icon slot forwards the modifier it receives,
                                        // together with this tile's index, to the caller's icon
                                        // lambda. Labels are limited to one line.
                                        IconActionContent(
                                            label = labels[i],
                                            icon = { iconMod -> icon(i, iconMod) },
                                            style = MaterialTheme.typography.bodySmall.copy(
                                                color = MaterialTheme.colorScheme.onSurface,
                                            ),
                                            maxLines = 1,
                                        )
                                    }
                                }
                                // Fill the last row so tiles keep the same width
                                repeat(columns - rowIndices.size) {
                                    // In the 7-label example, the last row [6] gets two spacers,
                                    // so its single tile stays one third of the width.
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
