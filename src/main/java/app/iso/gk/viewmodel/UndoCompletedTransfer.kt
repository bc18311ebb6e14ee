/*
 * Reverses one completed copy or move, then restores any file it overwrote, counting each full
 * success in restored. A copy's destination goes to the recycle bin. A move is undone by moving
 * the destination back through the worker. If a step fails, nothing is counted.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.net.Uri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.moveMediaToRecycleBin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun undoCompletedTransferBlock(
  copied: Boolean,
  entry: TransferCompletion.Entry,
  worker: MoveMediaViewModel,
  destination: MediaItemObj,
  restored: Ref.IntRef,
  app: Application,
) {
  // When a copy overwrote a file, the destination is kept so its content can be replaced in place
  // below.
  if (copied && entry.overwritten == null) {
    if (!withContext(DeleteExecution.dispatcher) {
        moveMediaToRecycleBin(app, destination)
      }
    ) return
    withContext(Dispatchers.Main) { DuplicateScanSession.removed(destination.id) }
  } else if (!copied) {
    // Worker state is reset so moveItems treats this as a fresh single-item move that keeps the
    // original name.
    worker.restoreName = entry.original.nameRaw
    worker.pendingAlbumName = entry.original.folderName.orEmpty()
    worker.progressTotal = 1
    worker.progressMoved = 0
    worker.nextMoveIndex = 0
    worker.completedMoveIds.clear()
    if (worker.moveItems(
        listOf(destination),
        entry.original.folderPath.orEmpty(),
        worker.pendingAlbumName,
      ) != 1
    ) return
  }
  // Without an overwritten file there is nothing left to bring back.
  val file = entry.overwritten ?: run {
    restored.element++
    return
  }
  if (copied) {
    VerifiedMediaOverwrite.replace(
      app,
      requireNotNull(destination.uri),
      file,
    )
    restored.element++
    return
  }
  worker.copyOnly = true
  worker.restoreName = destination.nameRaw
  val source = destination.copy(
    uri = Uri.fromFile(file),
    nameRaw = file.name,
    folderPath = file.parent,
    size = file.length(),
  )
  val target = destination.folderPath.orEmpty()
  // Each copy strategy is tried in turn until one returns the restored item.
  val restoredItem = worker.copyLegacyFile(source, target)
    ?: worker.moveWithSdCardAccess(source, target)
    ?: worker.autoMoveToPrimary(source, target)
  worker.copyOnly = false
  // If all three strategies return null this throws, so restored is not raised.
  val item = checkNotNull(restoredItem) { "Replaced file recovery was retained" }
  MediaArrivals.get(app).copied(item)
  restored.element++
}
