/*
 * Serves as a no-argument callback that asks scan history to discard the restart batches whose ids
 * match the given requests. It then resumes the waiting coroutine with Unit on success, or with
 * the reported error.
 */
package app.iso.gk.utils

import android.app.Application
import app.iso.gk.utils.DuplicateScanSession.Request
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Discards the given restart batches, then resumes the continuation. */
internal class RerunSubmitAction(
    private val app: Application,
    private val batches: List<Request>,
    private val continuation: CancellableContinuation<Unit>,
) : () -> Unit {
    override fun invoke() {
        DuplicateScanHistory.discardRestartBatches(
            app,
            batches.map { it.id }.toSet(),
        ) { error ->
            if (error == null) continuation.resume(Unit) { _, _, _ -> }
            else continuation.resumeWithException(error)
        }
    }
}
