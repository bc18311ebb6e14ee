/*
 * Writes the chosen deletions to a plan file on the IO dispatcher and then frees the in-memory
 * scan data. The file is handed over through a deferred for a task that awaits it. On failure the
 * deferred completes with the error, so the waiting task fails too and does not hang.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.utils.DuplicateDeletePlan
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.TransferProgress
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RecycleDeletePlanTask(
    private val progressId: Long,
    private val viewModel: DuplicateFinderViewModel,
    private val current: DuplicateFinderViewModel.State,
    private val ready: CompletableDeferred<File>,
    private val groups: List<List<DuplicateFinderViewModel.Entry>>,
    private val chosen: Set<String>
) {
    suspend fun run() {
        val plan: File
        try {
            plan = withContext(Dispatchers.IO) {
                DuplicateDeletePlan.write(
                    viewModel.getApplication<Application>(), groups, chosen, viewModel.scannedMedia
                )
            }
        } catch (error: Exception) {
            TransferProgress.finish(progressId)
            viewModel.deleteProgressId = null
            // Goes back to the snapshot taken before queuing, which keeps the groups visible so
            // the user can retry.
            viewModel.state.value = current.copy(
                message = "Could not queue deletion. Free storage and try again."
            )
            viewModel.debug("delete.plan.failed", error = error)
            // Makes await in the waiting task throw this error.
            ready.completeExceptionally(error)
            return
        }
        // Scan data is freed only after the plan is on disk, because the plan is built from
        // scannedMedia.
        viewModel.scannedMedia = emptyList(); viewModel.keeps.clear()
        DuplicateScanSession.releaseDeleteInventory(viewModel)
        // Groups are emptied, so matchCount keeps the group count from the snapshot.
        viewModel.state.value = viewModel.state.value!!.copy(groups = emptyList(), matchCount = current.groups.size)
        ready.complete(plan)
    }
}
