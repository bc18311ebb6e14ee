package app.iso.gk.viewmodel

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession

/**
 * Cancela la sesión de FFmpeg cuando se cancela la exportación.
 */
internal class EditVideoViewModelCancelExport(private val session: FFmpegSession) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        // This runs for every cause, including null, and cancels by session id only.
        FFmpegKit.cancel(session.sessionId)
    }
}
