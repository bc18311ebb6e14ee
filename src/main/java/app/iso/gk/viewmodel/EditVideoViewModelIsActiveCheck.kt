/*
 * Wraps a cancellable coroutine continuation as a no-argument predicate that is true until the
 * continuation completes or is cancelled.
 */
package app.iso.gk.viewmodel

import com.arthenica.ffmpegkit.FFmpegSession
import kotlinx.coroutines.CancellableContinuation

/**
 * Indica si la continuación sigue activa.
 */
internal class EditVideoViewModelIsActiveCheck(
    private val continuation: CancellableContinuation<FFmpegSession>
) : () -> Boolean {
    override fun invoke(): Boolean = continuation.isActive
}
