/*
 * Scanner callback with two modes. In batch mode it records each scanned path's uri in a shared
 * map and resumes a Unit continuation once a shared countdown reaches zero. In single mode it
 * resumes a continuation with the one scanned uri.
 */
package app.iso.gk.viewmodel

import android.media.MediaScannerConnection
import android.net.Uri

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ScanCompletionListener private constructor(
    private val scanned: ConcurrentHashMap<String, Uri>?,
    private val remaining: AtomicInteger?,
    private val continuation: CancellableContinuation<Unit>?,
    private val single: CancellableContinuation<Uri?>?,
) : MediaScannerConnection.OnScanCompletedListener {
    constructor(
        scanned: ConcurrentHashMap<String, Uri>,
        remaining: AtomicInteger,
        continuation: CancellableContinuation<Unit>
    ) : this(scanned, remaining, continuation, null)

    /** Resumes with the uri of a single scanned path. */
    constructor(continuation: CancellableContinuation<Uri?>) : this(null, null, null, continuation)

    override fun onScanCompleted(path: String?, uri: Uri?) {
        if (single != null) {
            // The isActive checks skip resuming a continuation that was cancelled or already
            // resumed, since a second resume would throw.
            if (single.isActive) single.resume(uri)
            return
        }
        // A path the scanner could not index arrives with a null uri; it is left out of the map
        // but still counted down.
        if (uri != null) {
            scanned!![path!!] = uri
        }

        if (remaining!!.decrementAndGet() == 0 && continuation!!.isActive) {
            continuation.resume(Unit)
        }
    }
}
