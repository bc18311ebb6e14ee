package app.iso.gk.utils

import android.app.Application
import app.iso.gk.utils.DuplicateScanSession.Request
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun removeScan(
    request: Request,
    app: Application,
    id: Long,
    onRemoved: (Throwable?) -> Unit,
) {
    try {
        if (!request.started) {
            DuplicateScanSession.cancelRequest(request)
        } else {
            // Wait for the active scan job to finish.
            request.model.cancel().join()
        }
        // Wait for queued input preparation to stop before deleting the record.
        while (request.preparingInput) delay(25)
        request.finished = true
        // Wait for pending history writes.
        suspendCancellableCoroutine<Unit> { continuation ->
            DuplicateScanHistory.awaitWrites {
                // The cancellation handler is empty because nothing needs releasing if the
                // coroutine is cancelled first.
                continuation.resume(Unit) { _, _, _ -> }
            }
        }
        DuplicateScanSession.removeSaved(app, id, onRemoved)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Any failure clears the removing flag so the request shows as present again, and the
        // caller gets the error.
        request.removing = false
        DuplicateScanSession.changed()
        onRemoved(error)
    }
}
