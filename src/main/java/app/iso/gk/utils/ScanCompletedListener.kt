/*
 * Suspends a coroutine until the media scanner finishes the expected path, then resumes it with
 * that file's content Uri, which may be null.
 */
package app.iso.gk.utils

import android.media.MediaScannerConnection
import android.net.Uri
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ScanCompletedListener(private val newPath: String, continuation: CancellableContinuation<Uri?>) : MediaScannerConnection.OnScanCompletedListener {
    private val continuation = continuation
    /**
     * Callbacks for other paths are ignored, and the isActive check skips resuming a continuation
     * that was already cancelled or resumed.
     */
    override fun onScanCompleted(path: String?, uri: Uri?) { if (path == newPath && continuation.isActive) continuation.resume(uri) }
}
