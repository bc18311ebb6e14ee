package app.iso.gk.viewmodel

import android.media.MediaScannerConnection
import android.net.Uri
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ScanCompletionListener(
  private val continuation: CancellableContinuation<Uri?>,
) : MediaScannerConnection.OnScanCompletedListener {
  override fun onScanCompleted(path: String?, uri: Uri?) {
    // Resuming a cancelled or already resumed continuation would throw, so late callbacks are
    // dropped.
    if (continuation.isActive) continuation.resume(uri)
  }
}
