/*
 * Waits for a deletion plan file and then runs the deletion through the view model. If awaiting or
 * executing fails, it logs the error and finishes the transfer progress. While the state is still
 * busy, it also reloads the session and reports the failure.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.TransferProgress
import java.io.File
import kotlinx.coroutines.Deferred

internal class EnqueueDeletionTask(
    private val ready: Deferred<File>,
    private val viewModel: DuplicateFinderViewModel,
    private val current: DuplicateFinderViewModel.State,
    private val progressId: Long,
    private val outcome: String
) {
    suspend fun run() {
        var plan: File? = null
        try {
            // If the plan writer completed the deferred with an error, this rethrows it, and plan
            // stays null.
            plan = ready.await()
            viewModel.executeDeletion(plan, current, progressId, outcome)
        } catch (error: Exception) {
            viewModel.debug("delete.plan.failed", error = error)
            TransferProgress.finish(progressId)
            viewModel.deleteProgressId = null
            // The state is restored only while a delete still shows as in progress, so a finished
            // or reset state is not overwritten.
            if (viewModel.state.value?.busy == true) {
                DuplicateScanSession.reloadFailedDelete(viewModel)
                viewModel.state.value = viewModel.state.value!!.copy(
                    message = "Could not read queued deletion. Reopen this saved scan and try again.",
                    busy = false, deleteQueued = false, activeDelete = null
                )
            }
        } finally {
            // The plan file is temporary and removed whatever the outcome.
            plan?.delete()
        }
    }
}
