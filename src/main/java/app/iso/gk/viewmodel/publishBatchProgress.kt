/*
 * Replaces the view model's state with a running-scan snapshot built from the batch's shared
 * counters. It shows the batch position and label, files scanned out of the candidate total,
 * reused fingerprints and likely duplicates. The cursor and batch counts pass through
 * reportedCursor and reportedBatches together with the saved checkpoint.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateBatchPlan
import app.iso.gk.utils.DuplicateScanCheckpoint
import kotlin.jvm.internal.Ref

internal fun DuplicateFinderViewModel.publishBatchProgress(
    cursor: Ref.IntRef,
    saved: DuplicateScanCheckpoint.Saved?,
    candidates: List<MediaItemObj>,
    reused: Ref.IntRef,
    batches: List<DuplicateBatchPlan.Batch>,
    likelyDuplicates: Ref.IntRef,
    batchIndex: Int,
    batch: DuplicateBatchPlan.Batch,
    done: Ref.IntRef,
    priorBatches: Int
) {
    state.value = DuplicateFinderViewModel.State(
        running = true,
        pausing = pauseRequested,
        message = "Batch ${batchIndex + 1}/${batches.size} · ${batch.label}\n" +
            "${reportedCursor(saved, cursor.element)} of ${candidates.size} · " +
            "${reused.element} reused fingerprints · ${likelyDuplicates.element} likely duplicates so far",
        scanned = maxOf(cursor.element, saved?.next ?: 0),
        scanTotal = candidates.size,
        cacheHits = reused.element,
        batchesDone = reportedBatches(done, priorBatches),
        batchesTotal = batches.size,
        likelyCopies = likelyDuplicates.element
    )
}
