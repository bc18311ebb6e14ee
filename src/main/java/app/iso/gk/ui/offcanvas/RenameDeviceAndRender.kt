/*
 * Turns the callback-based device rename into a suspending call, then renders if the fragment is
 * still added.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.SyncDeviceNames
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun DeviceSyncFragment.renameDeviceAndRender(
    context: Context,
    peer: String?,
    name: String,
) {
    suspendCancellableCoroutine<Unit> { continuation ->
        SyncDeviceNames.rename(context, peer, name) { error: String? ->
            if (error == null) {
                continuation.resume(Unit)
            } else {
                // A non-null error string becomes an exception thrown to the caller, so render is
                // skipped on failure.
                continuation.resumeWithException(IllegalStateException(error))
            }
        }
    }
    if (isAdded) {
        render()
    }
}
