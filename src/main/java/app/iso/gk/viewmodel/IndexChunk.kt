/*
 * Hands a batch of file paths to the media scanner and suspends until the scanner has reported
 * back for the whole batch. Each uri that comes back is stored in the shared map under its path.
 * If the scan cannot be started, the shared completion flag is cleared, the failure is logged, and
 * the coroutine resumes anyway so the caller carries on.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri

import app.iso.gk.utils.LibraryDebugLog

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun indexChunk(
    chunk: List<String>,
    app: Application,
    indexingComplete: Ref.BooleanRef,
    scanned: ConcurrentHashMap<String, Uri>
) {
    suspendCancellableCoroutine<Unit> { continuation ->
        val remaining = AtomicInteger(chunk.size)

        try {
            MediaScannerConnection.scanFile(
                app,
                chunk.toTypedArray(),
                null,
                ScanCompletionListener(scanned, remaining, continuation)
            )
        } catch (e: Exception) {
            indexingComplete.element = false
            LibraryDebugLog.mark(
                app,
                "move.batch.index.failed",
                "type=${e.javaClass.simpleName}"
            )
            if (continuation.isActive) continuation.resume(Unit)
        }
    }
}
