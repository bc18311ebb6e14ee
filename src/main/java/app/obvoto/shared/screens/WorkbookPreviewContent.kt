/*
 * Shows a read-only, paged preview of one workbook sheet at a time. It has a scrollable row of
 * sheet tabs, a table holding the active sheet's rows and Previous/Next buttons. A summary line
 * sits below. Two saved integers drive the display: the selected sheet index and the page index. A
 * tab click changes the sheet and puts the page back to zero. The paging buttons step the page
 * from its clamped value, and every table row starts with its 1-based row number in the sheet.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Read-only workbook preview with sheet tabs and rows shown in pages of 50. */
@Composable
fun WorkbookPreviewContent(
    sheets: List<WorkbookPreviewSheet>,
    cellStyle: TextStyle,
    detailStyle: TextStyle,
    tabStyle: TextStyle,
    buttonStyle: TextStyle,
    primary: Color,
    outline: Color,
    buttonBackground: Color,
    buttonForeground: Color,
    cellPadding: Dp = 6.dp,
) {
    // Both states are keyed on sheets, so a different sheets list drops the saved values and
    // starts again at sheet 0, page 0.
    var selected by rememberSaveable(sheets) { mutableIntStateOf(0) }
    var page by rememberSaveable(sheets) { mutableIntStateOf(0) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An early return is needed before indexing: with an empty list, sheets.indices is the
        // empty range 0..-1, and coerceIn throws on an empty range.
        if (sheets.isEmpty()) {
            BasicText(text = "Empty workbook", style = detailStyle)
            return@Column
        }
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .semantics { selectableGroup() },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A tab click sets the sheet and resets the page, so a newly chosen sheet always opens
            // on its first rows.
            sheets.forEachIndexed { index, sheet ->
                OutlinedButton(
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = primary,
                    ),
                    border = BorderStroke(1.dp, outline),
                    onClick = { selected = index; page = 0 },
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 6.dp)
                        .heightIn(min = 48.dp)
                        .semantics { this.selected = index == selected },
                ) {
                    BasicText(sheet.name, style = tabStyle.copy(color = primary))
                }
            }
        }
        // Clamping keeps a saved index inside the list, so an out-of-range value shows the last
        // sheet rather than throwing.
        val active = sheets[selected.coerceIn(sheets.indices)]
        val pageSize = 50
        // This is the last valid page index, not a page count: 120 rows give 119 / 50 = 2 (pages 0
        // to 2), 50 rows give 0, and 0 rows also give 0.
        val pages = ((active.rows.size - 1).coerceAtLeast(0) / pageSize)
        // Clamped page index used for display; the stored page is left as is.
        val currentPage = page.coerceIn(0, pages)
        // Keying on sheet and page creates a new group, so the horizontal scroll state inside it
        // starts again at the left edge after each switch.
        key(selected, currentPage) {
            Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // For page 2 of 120 rows this drops 100 rows and takes the remaining 20.
                val slice = active.rows.drop(currentPage * pageSize).take(pageSize)
                // The first cell is the absolute row number, for example 101 for the first row on
                // page 2. Every cell has a fixed width of 140 dp, so columns line up across rows.
                slice.forEachIndexed { rowIndex, row ->
                    Row {
                        (listOf((currentPage * pageSize + rowIndex + 1).toString()) + row).forEach { text ->
                            SelectionContainer(Modifier.width(140.dp).padding(cellPadding)) {
                                BasicText(text, style = cellStyle)
                            }
                        }
                    }
                }
            }
        }
        Row {
                // The label color is set on BasicText itself, switching to the dimmed detail color
                // when disabled, so the text follows the enabled state along with the button.
                @Composable fun paging(label: String, enabled: Boolean, action: () -> Unit) {
                    Button(
                        onClick = action,
                        enabled = enabled,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = buttonBackground,
                            contentColor = buttonForeground,
                            disabledContainerColor = detailStyle.color.copy(alpha = 0.12f),
                            disabledContentColor = detailStyle.color.copy(alpha = 0.38f),
                        ),
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 6.dp)
                            .heightIn(min = 48.dp),
                    ) {
                        BasicText(
                            label,
                            style = buttonStyle.copy(
                                color = if (enabled) buttonForeground
                                else detailStyle.color.copy(alpha = 0.38f),
                            ),
                        )
                    }
                }
                // Both actions step from currentPage, not the stored page, so a stale page beyond
                // the end moves from the clamped value.
                paging("Previous rows", currentPage > 0) { page = currentPage - 1 }
                // Next stays enabled while the next page would start inside the rows: on page 1 of
                // 120 rows, 2 × 50 = 100 < 120, so it is enabled. On page 2, 150 < 120 is false,
                // so it is disabled.
                paging("Next rows", (currentPage + 1) * pageSize < active.rows.size) { page = currentPage + 1 }
            }
        // The count shown is the sheet's total number of rows, not the number on the current page.
        BasicText(
            "${active.name} \u00b7 ${active.rows.size} rows \u00b7 Read-only values. Formatting, charts and formula recalculation are not included.",
            style = detailStyle,
        )
    
    }
}
