/*
 * Asks the system media scanner to index one file path, suspending the caller until
 * ScanCompletionListener resumes the continuation it is handed.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun scanMediaFile(
  app: Application,
  location: String,
): Uri? = suspendCancellableCoroutine { continuation ->
  MediaScannerConnection.scanFile(
    app,
    arrayOf(location),
    null,
    ScanCompletionListener(continuation),
  )
}
