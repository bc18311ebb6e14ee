/*
 * Follows one scan request's view-model state and keeps the shared DuplicateScanSession
 * bookkeeping in step with it. When the request pauses or stops, it leaves the active map and its
 * combined progress line is republished. A pause frees the request's items, and a stop marks it
 * finished, queues a summary for completed top-level scans, saves history and detaches this
 * observer. Both cases then post runNext so the next scan can start.
 */
package app.iso.gk.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import kotlin.jvm.internal.Ref

internal class DuplicateScanWatchObserver(
    private val wasPaused: Ref.BooleanRef,
    private val request: DuplicateScanSession.Request
) : Observer<DuplicateFinderViewModel.State> {
    override fun onChanged(state: DuplicateFinderViewModel.State) {
        // wasPaused persists across emissions, so the pause activity is logged only on the change
        // into paused, not on each later paused state.
        if (state.paused && !wasPaused.element) DuplicateScanSession.activity(request, "Scan paused", state.message)
        wasPaused.element = state.paused
        // Reference identity means only the exact request object stored under this id owns the
        // active slot, so another object with the same id is left untouched.
        val ownedActive = DuplicateScanSession.active[request.id] === request
        if (ownedActive && (state.paused || !state.running)) DuplicateScanSession.active.remove(request.id)
        if (ownedActive || DuplicateScanSession.active.isEmpty()) {
            DuplicateScanSession.progressRequestId = request.id
            DuplicateScanSession.progress.value = state.copy(
                message = buildString {
                    append(request.label).append(" · ").append(state.message)
                    append(" · ").append(DuplicateScanSession.active.size).append(" running")
                    append(" · ").append(DuplicateScanSession.waitingCount()).append(" queued")
                }
            )
        }
        if (ownedActive && (state.paused || !state.running)) {
            DuplicateScanSession.publishRunningProgress()
        }
        if (state.paused) {
            if (DuplicateScanSession.requeueAfterPause.remove(request.id)) {
                request.model.state.value = state.copy(
                    resumeQueued = true,
                    message = "Queued to resume after the prioritized scan"
                )
            }
            request.admissionKey
            request.transferScope
            request.items = null
            DuplicateScanSession.changed()
            // runNext is posted so that it runs on a later main-looper turn, after this callback
            // has finished updating the session state.
            Handler(Looper.getMainLooper()).post { DuplicateScanSession.runNext() }
        }
        if (!state.running) {
            DuplicateScanSession.requeueAfterPause.remove(request.id)
            request.finished = true
            if (state.completed && request.parentId == null) {
                DuplicateScanCompletion.enqueue(
                    DuplicateScanCompletion.Summary(
                        request.id,
                        request.label,
                        state.scanned,
                        state.groups.size,
                        if (request.afterTransfer) "Automation complete" else "Scan complete"
                    )
                )
            }
            request.completedAt = System.currentTimeMillis()
            request.model.state.removeObserver(this)
            DuplicateScanSession.application?.let {
                DuplicateScanHistory.save(it, request)
                DuplicateActivityHistory.recordScan(it, request, state)
            }
            DuplicateScanSession.changed()
            Handler(Looper.getMainLooper()).post { DuplicateScanSession.runNext() }
        }
    }
}
