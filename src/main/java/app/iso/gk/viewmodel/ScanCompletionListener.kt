package app.iso.gk.viewmodel

import android.media.MediaScannerConnection
import android.net.Uri

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ScanCompletionListener(
    private val scanned: ConcurrentHashMap<String, Uri>,
    private val remaining: AtomicInteger,
    private val continuation: CancellableContinuation<Unit>
) : MediaScannerConnection.OnScanCompletedListener {
    /**
     * Called once for each scanned path. Every call counts down, even without a uri, so failed
     * paths still let the wait finish.
     */
    override fun onScanCompleted(path: String?, uri: Uri?) {
        if (uri != null) {
            scanned[path!!] = uri
        }

        // The count hits zero once. The isActive check skips resuming a continuation that was
        // already cancelled.
        if (remaining.decrementAndGet() == 0 && continuation.isActive) {
            continuation.resume(Unit)
        }
    }
}
