/*
 * Builds the IntentSender a caller must launch to get write permission before moving or copying
 * media items into a target folder.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.IntentSender
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileOperationAccess

internal fun MoveMediaViewModel.requestWriteAccess(
  copy: Boolean,
  items: List<MediaItemObj>,
  app: Application,
  target: String,
): IntentSender? {
  var media: IntentSender? = null
  // A MediaStore write request is prepared only for moves on Android 11+ without all-files access,
  // and only for MediaStore uris.
  if (!copy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
    !Environment.isExternalStorageManager()
  ) {
    val uris = items.mapNotNull { it.uri }.filter { it.authority == MediaStore.AUTHORITY }
    if (uris.isNotEmpty()) {
      media = MediaStore.createWriteRequest(app.contentResolver, uris).intentSender
    }
  }
  // A sender from FileOperationAccess takes priority; otherwise the MediaStore request, or null.
  return FileOperationAccess.request(app, items, listOf(target), media, true) ?: media
}
