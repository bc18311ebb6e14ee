/*
 * Folds one file's fingerprint outcome into the batch's entry map and counters, then advances the
 * cursor and throttles side effects. The Ref holders are shared across calls for a batch, so each
 * update here changes the caller's state. Progress is published on the main dispatcher for the
 * first file and then at most once a second. A checkpoint is written once thirty seconds have
 * passed since lastSave.
 */
package app.iso.gk.viewmodel

import android.os.SystemClock
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateBatchPlan
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.VideoSimilarity
import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive

internal suspend fun DuplicateFinderViewModel.scanFileOutcome(
    scope: CoroutineScope,
    media: MediaItemObj,
    outcome: Pair<VideoSimilarity.Print?, Boolean>?,
    cursor: Ref.IntRef,
    likelyDuplicates: Ref.IntRef,
    candidates: List<MediaItemObj>,
    reused: Ref.IntRef,
    batches: List<DuplicateBatchPlan.Batch>,
    skipped: Ref.IntRef,
    scanTrees: List<Uri>,
    entries: MutableMap<String, DuplicateFinderViewModel.Entry>,
    lastPublish: Ref.LongRef,
    lastSave: Ref.LongRef,
    saved: DuplicateScanCheckpoint.Saved?,
    done: Ref.IntRef,
    priorBatches: Int,
    batchIndex: Int,
    batch: DuplicateBatchPlan.Batch
) {
    scope.ensureActive()
    // pauseAt runs before this file's outcome is applied, so it receives the cursor of a file not
    // yet counted.
    pauseAt(
        likelyDuplicates,
        candidates,
        reused,
        batches,
        skipped,
        scanTrees,
        entries,
        lastSave,
        saved,
        done,
        priorBatches,
        cursor.element
    )
    // A null outcome or a file removed meanwhile changes nothing but the cursor. A null print
    // inside an outcome counts as skipped.
    if (outcome != null && !wasRemoved(media.id)) {
        val (print, cacheHit) = outcome
        if (print != null) {
            // Entries are keyed by print.key, so a later file with the same key replaces the
            // earlier entry.
            entries[print.key] = DuplicateFinderViewModel.Entry(media, print)
            if (cacheHit) reused.element += 1
        } else {
            skipped.element += 1
        }
    }
    // The cursor advances even for skipped or removed files, so it counts every file visited.
    cursor.element += 1
    val now = SystemClock.elapsedRealtime()
    // Publish on the first file, then at most once per second
    if (cursor.element == 1 || now - lastPublish.element >= 1_000) {
        withContext(Dispatchers.Main) {
            publishBatchProgress(
                cursor = cursor,
                saved = saved,
                candidates = candidates,
                reused = reused,
                batches = batches,
                likelyDuplicates = likelyDuplicates,
                batchIndex = batchIndex,
                batch = batch,
                done = done,
                priorBatches = priorBatches
            )
        }
        lastPublish.element = now
    }
    if (now - lastSave.element >= 30_000) {
        checkpoint(
            skipped,
            likelyDuplicates,
            scanTrees,
            candidates,
            entries,
            lastSave,
            saved,
            done,
            priorBatches,
            cursor.element
        )
    }
}
