/*
 * Publishes one finished batch and then refreshes the progress shown in state. The batch's own
 * entries and groups are always published under its label, and a folder-wide aggregate is
 * published as well when one is supplied. The Ref counters are shared with the caller and are only
 * read here.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateBatchPlan
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanSession
import kotlin.jvm.internal.Ref

private suspend fun publishBatchResult(
    model: DuplicateFinderViewModel,
    batch: DuplicateBatchPlan.Batch,
    local: List<DuplicateFinderViewModel.Entry>,
    localGroups: List<List<DuplicateFinderViewModel.Entry>>,
    folderEntries: List<DuplicateFinderViewModel.Entry>?,
    folderGroups: List<List<DuplicateFinderViewModel.Entry>>?,
    cursor: Ref.IntRef,
    saved: DuplicateScanCheckpoint.Saved?,
    candidates: List<MediaItemObj>,
    reused: Ref.IntRef,
    batches: List<DuplicateBatchPlan.Batch>,
    likelyDuplicates: Ref.IntRef,
    done: Ref.IntRef,
    priorBatches: Int,
) {
    DuplicateScanSession.publishBatch(model, batch.label, local, localGroups)
    // The aggregate is published only when both the folder entries and the folder groups are
    // non-null, and it is labelled with the folder name plus "All batches".
    if (folderEntries != null && folderGroups != null) {
        DuplicateScanSession.publishBatch(
            model,
            "${batch.folder} · All batches",
            folderEntries,
            folderGroups,
        )
    }
    // The double-bang requires that state was already set. Scanned is the larger of the cursor and
    // the saved checkpoint's next index: with cursor 40 and next 120 it reports 120, and with no
    // checkpoint it reports the cursor.
    model.state.value = model.state.value!!.copy(
        message = "${done.element}/${batches.size} batches saved · Open completed batches in Scans\n" +
            "${model.reportedCursor(saved, cursor.element)} of ${candidates.size} · ${reused.element} reused fingerprints · " +
            "${likelyDuplicates.element} likely duplicates so far",
        scanned = maxOf(cursor.element, saved?.next ?: 0),
        scanTotal = candidates.size,
        cacheHits = reused.element,
        batchesDone = model.reportedBatches(done, priorBatches),
        batchesTotal = batches.size,
        likelyCopies = likelyDuplicates.element,
    )
}
