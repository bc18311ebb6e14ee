/*
 * Callback that resumes a suspended continuation only while it is still active, so late or
 * repeated calls do nothing.
 */
package app.iso.gk.viewmodel

import kotlinx.coroutines.CancellableContinuation

private class ResumeIfActive(
    private val continuation: CancellableContinuation<Unit>,
) : () -> Unit {
    override fun invoke() {
        if (continuation.isActive) continuation.resume(Unit, ScanCancellationNoOp)
    }
}
