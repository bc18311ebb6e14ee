/*
 * Lays out the labels as a grid of equal-width buttons, filling each row of `columns` buttons from
 * the start of the list before moving to the next row. Each button reports its label and its row
 * and column to accessibility services, and the enclosing column reports the grid's total size. A
 * click passes the label's position in the original list to `onClick`, not its position within its
 * row.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * `style` is used only for the label text, with its colour and alignment overridden by
 * `foreground` and centring.
 */
@Composable
fun ShortcutGrid(
    labels: List<String>,
    style: TextStyle,
    background: Color,
    foreground: Color,
    onClick: (Int) -> Unit,
    columns: Int = 3,
    minimumHeight: Dp = 72.dp,
    verticalInset: Dp = 4.dp,
) {
    // Fails with IllegalArgumentException when columns is zero or negative, which also guards the
    // division below and the positive size that `chunked` requires.
    require(columns > 0)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Rounds the row count up, so 7 labels in 3 columns give (7 + 2) / 3 = 3 rows, and
                // an empty list gives 0 rows.
                collectionInfo = CollectionInfo((labels.size + columns - 1) / columns, columns)
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Pairing labels with their indices before chunking keeps each label's flat position, so
        // with 3 columns the first button of the second row reports index 3; the last chunk may be
        // shorter.
        labels.withIndex().chunked(columns).forEachIndexed { rowIndex, row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // `columnIndex` restarts at 0 in each row and, with `rowIndex`, gives the cell
                // position reported to accessibility.
                row.forEachIndexed { columnIndex, item ->
                    Button(
                        onClick = { onClick(item.index) },
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = verticalInset)
                            .heightIn(min = minimumHeight)
                            .semantics {
                                // The label becomes the button's description because the text
                                // inside clears its own semantics.
                                contentDescription = item.value
                                collectionItemInfo = CollectionItemInfo(
                                    rowIndex = rowIndex,
                                    rowSpan = 1,
                                    columnIndex = columnIndex,
                                    columnSpan = 1,
                                )
                            },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = background,
                            contentColor = foreground,
                        ),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
                    ) {
                        // Clearing the text's semantics keeps the label from being announced a
                        // second time alongside the button's description.
                        BasicText(
                            text = item.value,
                            modifier = Modifier.clearAndSetSemantics {},
                            style = style.copy(color = foreground, textAlign = TextAlign.Center),
                        )
                    }
                }
                // Pad a short last row so its buttons keep the same width as the others.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
