/*
 * Persists a queued request's media items to its checkpoint file on the IO dispatcher, then either
 * clears that checkpoint if the request finished in the meantime or switches the model to the
 * queued checkpoint and logs the file count. A failed save marks the request finished and started,
 * shows a storage message in the model state and records the error. Whatever the outcome, the
 * finally block drops the in-memory items, clears preparingInput, notifies listeners and starts
 * the next queued request.
 */
package app.iso.gk.utils

import android.app.Application
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanSession.Request
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the inputs of a queued request to its checkpoint file. */
suspend fun prepareQueuedInput(
    request: Request,
    app: Application,
    items: List<MediaItemObj>,
) {
    try {
        // The inner try turns any failure other than cancellation into a value, so the error
        // handling below runs once, after the save attempt.
        val error = try {
            withContext(Dispatchers.IO) {
                DuplicateScanCheckpoint.save(
                    request.model.checkpointFile,
                    DuplicateScanCheckpoint.Saved(
                        request.label,
                        request.trees,
                        items,
                        emptyList(),
                        0,
                        0,
                        true,
                        request.model.diagnosticId,
                        request.model.scanOptions,
                        automated = request.afterTransfer,
                    ),
                )
            }
            // The request can become finished while the save runs; its new checkpoint is then
            // cleared instead of adopted.
            if (request.finished) {
                DuplicateScanCheckpoint.clear(
                    request.model.checkpointFile,
                    request.model.diagnosticId,
                )
            } else {
                request.model.useQueuedCheckpoint()
                DuplicateDiagnostics.mark(
                    app,
                    request.model.diagnosticId,
                    "queue.inputs.saved",
                    "files=${items.size} retainedItems=0",
                )
            }
            null
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than reported as a storage error, and the finally
            // block still runs.
            throw error
        } catch (error: Exception) {
            error
        }
        if (error != null) {
            request.finished = true
            request.started = true
            request.model.state.value = DuplicateFinderViewModel.State(
                message =
                    "Could not save queued scan inputs. Free storage and choose the media again.",
            )
            DuplicateDiagnostics.mark(
                app,
                request.model.diagnosticId,
                "queue.inputs.error",
                error = error,
            )
        }
    } finally {
        // Drop the in-memory items and let the queue continue.
        request.items = null
        // removeScan polls this flag before deleting a record, so clearing it here lets a pending
        // removal continue.
        request.preparingInput = false
        DuplicateScanSession.changed()
        DuplicateScanSession.runNext()
    }
}
