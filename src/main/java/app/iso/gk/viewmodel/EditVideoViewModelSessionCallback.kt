package app.iso.gk.viewmodel

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Reanuda la continuación con la sesión terminada; si ya no está activa
 * y la sesión se cerró, limpia las ediciones temporales.
 */
internal class EditVideoViewModelSessionCallback(
    private val continuation: CancellableContinuation<FFmpegSession>,
    private val model: EditVideoViewModel
) : FFmpegSessionCompleteCallback {
    override fun apply(result: FFmpegSession) {
        // Resume only while someone is waiting. Once the continuation is cancelled, temporary
        // edits are cleaned here, but only if the session is closed.
        if (continuation.isActive) {
            continuation.resume(result)
        } else if (model.sessionClosed) {
            model.cleanupTemporaryEdits()
        }
    }
}
