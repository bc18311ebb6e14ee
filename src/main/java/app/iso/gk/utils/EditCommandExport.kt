/*
 * Runs an FFmpegKit session as a suspending call that resumes with whether the return code was
 * success. A command string is parsed into arguments first, and both entry points share execute.
 * Statistics report progress against durationMs, and cancelling the coroutine cancels the FFmpeg
 * session.
 */
package app.iso.gk.utils

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.StatisticsCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object EditCommandExport {
    suspend fun run(command: String, durationMs: Long, progress: (Int) -> Unit): Boolean =
        execute(FFmpegKitConfig.parseArguments(command), durationMs, progress)

    suspend fun run(arguments: List<String>, durationMs: Long, progress: (Int) -> Unit): Boolean =
        execute(arguments.toTypedArray(), durationMs, progress)

    private suspend fun execute(arguments: Array<String>, durationMs: Long, progress: (Int) -> Unit): Boolean =
        suspendCancellableCoroutine { cancellable ->
            val session = FFmpegKit.executeWithArgumentsAsync(
                arguments,
                FFmpegSessionCompleteCallback { result ->
                    if (cancellable.isActive)
                        cancellable.resume(ReturnCode.isSuccess(result.returnCode))
                },
                LogCallback { },
                StatisticsCallback { statistics ->
                    if (cancellable.isActive)
                        // For example, a time of 2500 with a durationMs of 10000 gives 25. The
                        // result is capped at 99, so statistics never report 100, and a durationMs
                        // of 0 is treated as 1.
                        progress(((statistics.time / durationMs.coerceAtLeast(1) * 100).toInt())
                            .coerceIn(0, 99))
                },
                EditorExecution.decoderExecutor { cancellable.isActive }
            )
            cancellable.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
        }
}
