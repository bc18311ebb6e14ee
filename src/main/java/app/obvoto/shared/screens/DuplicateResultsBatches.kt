/*
 * Renders the duplicate-results screen's horizontal strip of scan batches with ad slots mixed in,
 * and the heading above the results. The strip walks a row list in which each row is either an ad
 * slot or an index into batches, so the two lists must agree. Tapping a batch reports its id
 * through onBatch, and the All results button calls onAllResults. A pointer handler turns
 * mouse-wheel input into horizontal scrolling of the strip. The heading picks its title and status
 * lines from whether a batch is open, whether a scan is running and whether the list is empty.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.iso.gk.utils.DuplicateResultAdRows
import kotlin.math.abs

@Composable
fun DuplicateResultsBatchStrip(
    batches: List<DuplicateResultBatch>,
    rows: List<DuplicateResultAdRows.Row>,
    onAllResults: () -> Unit,
    onBatch: (String) -> Unit,
    pinnedJump: Boolean = false,
    advertisement: @Composable (Int) -> Unit
) {
    // The LazyRow and the wheel handler share this one state, so wheel input moves the same list
    // the user swipes.
    val scroll = rememberLazyListState()
    // Converts 64dp to pixels at the current density. For example, at density 2 one wheel unit
    // scrolls 128px.
    val wheelScrollPx = with(LocalDensity.current) { 64.dp.toPx() }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With pinnedJump set, the All results button sits outside the LazyRow at a fixed 136dp
        // width, so it stays visible while batches scroll. Otherwise it becomes the first lazy
        // item.
        if (pinnedJump) OutlinedButton(onAllResults, Modifier.width(136.dp)) { PinnedAllResultsLabel() }
        // pointerInput is keyed on both scroll and wheelScrollPx, so the wheel handler restarts
        // when either one changes, such as after a density change.
        LazyRow(
            Modifier.weight(1f).semantics { contentDescription = "Scan batches, swipe left or right" }
                .pointerInput(scroll, wheelScrollPx) { awaitPointerEventScope { handleWheel(scroll, wheelScrollPx) } },
            scroll,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!pinnedJump) item(key = "all-results") {
                OutlinedButton(onAllResults) { AllResultsLabel() }
            }
            // rows alone sets the item count and order. A batch row whose batchIndex falls outside
            // batches would throw while its key or button is built.
            items(
                count = rows.size,
                // Ad rows are keyed by slot, batch rows by batch id
                key = { index -> if (rows[index].adSlot >= 0) "ad:${rows[index].adSlot}" else "batch:${batches[rows[index].batchIndex].id}" },
                contentType = { null }
            ) { index ->
                val row = rows[index]
                // A non-negative adSlot marks an ad row, and batchIndex is then ignored. For
                // example, adSlot 2 gives key "ad:2", while adSlot -1 uses the batch.
                if (row.adSlot >= 0) {
                    advertisement(row.adSlot)
                } else {
                    OutlinedButton(
                        onClick = { onBatch(batches[row.batchIndex].id) },
                        modifier = Modifier.semantics { contentDescription = batches[row.batchIndex].contentDescription }
                    ) {
                        Text(batches[row.batchIndex].title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

@Composable
fun DuplicateResultsSectionHeading(
    showingBatch: Boolean,
    running: Boolean,
    empty: Boolean,
    onBackToAll: () -> Unit,
    explainPartialResults: Boolean = false
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The back button appears only while a single batch is shown.
        if (showingBatch) OutlinedButton(onBackToAll) { BackToAllLabel() }
        Text(text = if (showingBatch) "Batch results" else "All results", fontSize = 18.sp)
        // The partial-results note needs all three conditions: the all-results view, a running
        // scan and the caller opting in.
        if (!showingBatch && running && explainPartialResults) Text(
            "Matches found so far · Open a batch above to choose keepers or delete its copies. Final comparison may find more matches."
        )
        // The empty text depends on running. During a scan it says results are still arriving, and
        // afterwards it says nothing remains.
        if (empty) Text(
            if (running) "No matches loaded yet. Completed batch results appear here as they become available."
            else "No remaining duplicates."
        )
    }
}

// Scrolls the batch strip by mouse-wheel ticks of wheelScrollPx per unit of the dominant axis, and
// consumes the event only when the strip moved, so at its ends the wheel reaches outer scrollables.
private suspend fun AwaitPointerEventScope.handleWheel(scroll: LazyListState, wheelScrollPx: Float) {
    while (true) {
        // The Initial pass delivers wheel events here before the strip's child buttons see them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        // If every change in the event is already consumed, another handler took the wheel, so the
        // event is skipped.
        val changed = event.changes.firstOrNull { !it.isConsumed } ?: continue
        val horizontal = changed.scrollDelta.x
        val vertical = changed.scrollDelta.y
        // The dominant axis wins, with ties going to vertical. For example, x=0.5 and y=-2 gives
        // -2, so an ordinary vertical wheel scrolls the strip sideways.
        val delta = if (abs(vertical) >= abs(horizontal)) vertical else horizontal
        if (delta == 0f) continue
        // The delta is scaled by the tick size, e.g. 1.5 × 128px = 192px. When the strip moves,
        // every change in the event is consumed, not only the one read above.
        if (scroll.dispatchRawDelta(wheelScrollPx * delta) != 0f) event.changes.forEach { it.consume() }
    }
}
