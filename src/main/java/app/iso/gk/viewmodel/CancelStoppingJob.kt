/*
 * Cancels a scan job and waits until it ends. If that job is still the view model's current job,
 * it clears the job and the saved checkpoint and marks the scan as idle with a cancel message.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.DuplicateScanCheckpoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal class CancelStoppingJob(
    private val stopping: Job?,
    private val viewModel: DuplicateFinderViewModel
) {
    suspend fun run() {
        stopping?.cancelAndJoin()
        // The check leaves the state of a newer job alone. A null stopping job still resets when
        // no job is set.
        if (viewModel.job == stopping) {
            viewModel.job = null; viewModel.resumeFromCheckpoint = false
            DuplicateScanCheckpoint.clear(viewModel.checkpointFile, viewModel.diagnosticId)
            viewModel.state.value = viewModel.state.value!!.copy(
                busy = false, running = false, pausing = false,
                message = "Scan canceled. No files changed."
            )
        }
    }
}
