package app.iso.gk.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Asks the media scanner to rescan the old and new paths and returns the URI it reports for the
 * new path.
 */
suspend fun Context.scanPaths(oldPath: String, newPath: String): Uri? =
    suspendCancellableCoroutine { continuation ->
        MediaScannerConnection.scanFile(
            this,
            arrayOf(oldPath, newPath),
            null
        ) { path, uri ->
            if (path == newPath && continuation.isActive) continuation.resume(uri)
        }
    }
