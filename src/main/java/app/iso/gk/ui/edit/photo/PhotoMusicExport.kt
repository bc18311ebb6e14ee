/*
 * Renders one still image looped at 30 fps over an audio track as an H.264/AAC video of the
 * requested length, suspending until FFmpeg finishes. It returns whether the session succeeded,
 * reports progress against the requested duration, and cancelling the coroutine cancels the
 * session.
 */
package app.iso.gk.ui.edit.photo

import app.iso.gk.utils.EditorExecution

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode

import java.io.File
import java.util.Locale

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

object PhotoMusicExport {
    suspend fun create(
        image: File,
        audio: File,
        output: File,
        durationMs: Long,
        volume: Float,
        onProgress: (Int) -> Unit
    ): Boolean {
        require(durationMs > 0L)
        // Locale.US keeps a dot as the decimal separator, so 2500 ms becomes "2.500", and a volume
        // of 1.4 is clamped to "1.000".
        val duration = String.format(Locale.US, "%.3f", durationMs / 1000.0)
        val audioVolume = String.format(Locale.US, "%.3f", volume.coerceIn(0f, 1f))
        // The pad filter rounds odd dimensions up to even ones, as yuv420p H.264 needs, so a
        // 1081x721 image is encoded at 1082x722.
        val command = "-loop 1 -framerate 30 -i ${image.quote()} -i ${audio.quote()} " +
            "-map 0:v:0 -map 1:a:0 -t $duration " +
            "-vf pad=ceil(iw/2)*2:ceil(ih/2)*2 -af volume=$audioVolume " +
            "-c:v libx264 -preset veryfast -crf 12 -tune stillimage " +
            "-pix_fmt yuv420p -c:a aac -b:a 192k -movflags +faststart -y ${output.quote()}"
        return suspendCancellableCoroutine { continuation ->
            val session = FFmpegKit.executeAsync(
                command,
                { result -> if (continuation.isActive) continuation.resume(ReturnCode.isSuccess(result.returnCode)) },
                {},
                // Progress stays below 100 until the session completes
                { stats -> onProgress((stats.time / durationMs * 100).toInt().coerceIn(0, 99)) },
                EditorExecution.decoderExecutor { continuation.isActive }
            )
            // The isActive check in the completion callback keeps a cancelled coroutine from being
            // resumed.
            continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
        }
    }

    // Wraps the path in double quotes for the FFmpeg command line
    private fun File.quote(): String = "\"${path.replace("\"", "\\\"")}\""
}
