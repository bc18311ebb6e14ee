package app.iso.gk.utils

import app.iso.gk.utils.DuplicateScanSession.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reloads the saved candidates of a request and finishes cancelling it. */
suspend fun cancelRequestBody(request: Request) {
    // Kept true during the load so removeScan waits before deleting the record.
    request.preparingInput = true
    val checkpoint = withContext(Dispatchers.IO) {
        DuplicateScanCheckpoint.load(request.model.checkpointFile)
    }
    request.preparingInput = false
    // A missing checkpoint counts as no saved candidates, so cancelling still finishes.
    DuplicateScanSession.cancelRequestFinish(request, checkpoint?.candidates ?: emptyList())
}
