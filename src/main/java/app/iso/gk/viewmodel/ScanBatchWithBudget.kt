/*
 * Runs the per-step guard of a batch scan. It stops on cancellation, hands the current cursor
 * position and the shared counters to the model's pauseAt, then checks the memory budget. The Ref
 * holders are shared by reference, so any changes pauseAt makes to them are visible to the caller.
 */
package app.iso.gk.viewmodel

import android.net.Uri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateBatchPlan
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanMemoryBudget
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun scanBatchWithBudget(
    scope: CoroutineScope,
    cursor: Ref.IntRef,
    memoryBudget: DuplicateScanMemoryBudget,
    model: DuplicateFinderViewModel,
    likelyDuplicates: Ref.IntRef,
    candidates: List<MediaItemObj>,
    reused: Ref.IntRef,
    batches: List<DuplicateBatchPlan.Batch>,
    skipped: Ref.IntRef,
    scanTrees: List<Uri>,
    entries: MutableMap<String, DuplicateFinderViewModel.Entry>,
    lastSave: Ref.LongRef,
    saved: DuplicateScanCheckpoint.Saved?,
    done: Ref.IntRef,
    priorBatches: Int,
) {
    // If the scope is cancelled, this throws a CancellationException, so neither pauseAt nor the
    // budget check runs.
    scope.ensureActive()
    // The cursor is read once here, so pauseAt receives the position as it was at entry.
    val index = cursor.element
    model.pauseAt(likelyDuplicates, candidates, reused, batches, skipped, scanTrees, entries, lastSave, saved, done, priorBatches, index)
    memoryBudget.check()
}
