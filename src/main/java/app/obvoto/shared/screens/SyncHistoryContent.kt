/*
 * Builds and renders a sync history screen. syncHistoryRows turns run summaries and an optional
 * file-receipt count into an ordered list of typed rows. SyncHistoryList shows those rows lazily
 * with stable keys, and SyncHistoryRowContent draws each row according to its type. Receipt rows
 * carry only an index, so the caller's receipt and receiptKey lambdas must cover every index below
 * the receiptCount given when the rows were built.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsSectionHeading

internal fun syncHistoryRows(
    runs: List<SyncHistoryRun>,
    receiptCount: Int? = null,
    olderAvailable: Boolean = false,
    receiptError: String? = null
): List<SyncHistoryRow> = buildList {
    // A null receiptCount omits the whole file section, including the RUN SUMMARIES heading. For
    // example, a count of 2 with olderAvailable true and no error gives Heading, Receipt(0),
    // Receipt(1), Older, Heading, and then the runs.
    if (receiptCount != null) {
        add(SyncHistoryRow.Heading("FILE HISTORY"))
        // A negative count adds no receipts and, because it is not zero, no empty-state note
        // either.
        repeat(receiptCount) { add(SyncHistoryRow.Receipt(it)) }
        if (olderAvailable) add(SyncHistoryRow.Older)
        // An error note wins over the empty-state note, so at most one note follows the receipts.
        when {
            receiptError != null -> add(SyncHistoryRow.Note(receiptError))
            receiptCount == 0 -> add(SyncHistoryRow.Note(
                "Individual file receipts appear here as transfers start and finish. Each records its source, destination, and verification result."
            ))
        }
        add(SyncHistoryRow.Heading("RUN SUMMARIES"))
    }
    // This note is added even when receipts were listed above, because it depends only on runs.
    if (runs.isEmpty()) {
        add(SyncHistoryRow.Note("No sync history yet. Completed, stopped and failed runs appear here."))
    }
    runs.forEach { add(SyncHistoryRow.Run(it)) }
}

@Composable
fun SyncHistoryList(
    rows: List<SyncHistoryRow>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    sectionStyle: TextStyle,
    dividerColor: Color,
    receiptKey: (Int) -> String = { it.toString() },
    older: () -> Unit = {},
    header: (@Composable () -> Unit)? = null,
    receipt: @Composable (Int) -> Unit = {},
) {
    // The same state object goes to syncWheel and to LazyColumn, so both share one scroll
    // position.
    val listState = rememberLazyListState()
    LazyColumn(
        modifier = modifier.syncWheel(listState),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
    ) {
        if (header != null) item(key = "header") { header() }
        // Receipts are keyed through receiptKey, so it must return a distinct string for each
        // index or LazyColumn will reject the duplicate keys. Headings are keyed by title, so
        // repeated titles would collide too. Notes and runs are keyed by position, so their item
        // state stays with the slot rather than the row when rows are inserted above them.
        itemsIndexed(
            rows,
            key = { index, row -> when (row) { is SyncHistoryRow.Receipt -> "file:${receiptKey(row.index)}"; is SyncHistoryRow.Heading -> "heading:${row.title}"; SyncHistoryRow.Older -> "older"; else -> "row:$index" } }
        ) { _, row ->
            SyncHistoryRowContent(row, titleStyle, detailStyle, sectionStyle, dividerColor, older, receipt)
        }
    }
}

@Composable
private fun SyncHistoryRowContent(
    row: SyncHistoryRow,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    sectionStyle: TextStyle,
    dividerColor: Color,
    older: () -> Unit = {},
    receipt: @Composable (Int) -> Unit = {}
) {
    when (row) {
        is SyncHistoryRow.Heading -> SettingsSectionHeading(row.title, sectionStyle)
        // Only the older callback runs here, and the list shows more receipts only once the caller
        // rebuilds rows with a larger count.
        SyncHistoryRow.Older -> SyncPairCommandButton(SyncPairCommand("Show older files", onClick = older), sectionStyle)
        is SyncHistoryRow.Receipt -> receipt(row.index)
        is SyncHistoryRow.Note -> BasicText(
            row.message,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            style = titleStyle,
        )
        is SyncHistoryRow.Run -> {
            // Padding and the 56dp minimum height apply only when the run has a detail line, so
            // title-only runs stay compact.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(row.value.detail?.let { Modifier.heightIn(min = 56.dp).padding(8.dp) }
                        ?: Modifier)
            ) {
                BasicText(row.value.title, style = titleStyle)
                row.value.detail?.let { BasicText(it, style = detailStyle) }
            }
            HorizontalDivider(color = dividerColor)
        }
    }
}

@Composable
fun SyncHistoryReceiptCard(
    title: String,
    style: TextStyle,
    background: Color,
    source: @Composable () -> Unit,
    destination: @Composable () -> Unit,
    recovery: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = background,
    ) {
        // The slots stack in a fixed order under the title, with no spacing beyond the card
        // padding.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            BasicText(title, style = style)
            source()
            destination()
            recovery()
        }
    }
}
