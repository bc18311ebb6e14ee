/*
 * Resumes a suspended coroutine from a pairing callback: null means success, and any message
 * becomes a thrown IllegalStateException.
 */
package app.iso.gk.ui.offcanvas

import kotlinx.coroutines.CancellableContinuation

internal class PairingApprovalCallback(
    private val continuation: CancellableContinuation<Unit>
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        continuation.resumeWith(
            error?.let { Result.failure(IllegalStateException(it)) } ?: Result.success(Unit)
        )
    }
}
