/*
 * Sends a batch of media items to the recycle bin, or deletes them outright when they are already
 * in it, as one queued operation with progress tracking. run registers a progress entry, then
 * enqueues a task on MoveQueue that runs inside a ScanTransferGuard transfer. The task processes
 * the items one by one and brackets the loop with begin and end calls on the library view model.
 * On the main thread it then removes and reconciles the finished items and shows one outcome
 * message. run waits for the queued operation and only then passes the finished items to the
 * caller's reconcile callback.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object GridBatchRecycle {
    suspend fun run(
        context: Context,
        requested: List<MediaItemObj>,
        reconcile: (List<MediaItemObj>) -> Unit
    ) {
        // Returning here happens before any progress entry or queue entry exists, so nothing has
        // to be released.
        if (!BackupReadOnly.allow(context)) return

        val app = context.applicationContext as App
        val recycleFolder = RecycleBinUtil.getRecycleBinDirectory().path

        val progressId = TransferProgress.registerBatch(
            copy = false,
            totalFiles = requested.size,
            totalBytes = requested.sumOf { it.size.coerceAtLeast(0L) },
            from = requested.firstOrNull()?.folderPath.orEmpty(),
            to = recycleFolder,
            operation = TransferProgress.Operation.DELETE
        )
        // The queued task assigns this and run reads it after await, so reconcile sees the task's
        // outcome; if the task never reaches the assignment it stays empty.
        var succeededItems = emptyList<MediaItemObj>()
        val queuedOperationId = try {
            MoveQueue.enqueue(
                app = app,
                mediaIds = requested.map { it.id }.toSet(),
                progressId = progressId,
                blockedScope = ScanTransferGuard.mutationScope(requested, recycleFolder),
                task = {
                    ScanTransferGuard.transfer(
                        items = requested,
                        destination = recycleFolder,
                        progressId = progressId,
                    ) {
                        TransferProgress.start(progressId)
                        DeleteNotificationHelper.showProgress(app, 0, requested.size)
                        val results = arrayListOf<MediaItemObj>()
                        val recycleBinIdentities = arrayListOf<String>()
                        var pendingRecoveryCount = 0
                        withContext(Dispatchers.Main) {
                            app.libraryViewModel.beginKnownDeletionBatch()
                        }
                        try {
                            for (item in requested) {
                                // Checked before each item, so a stop request leaves the rest
                                // untouched, and those items count toward failedCount.
                                if (TransferProgress.shouldStop(progressId)) break
                                TransferProgress.file(progressId, item, recycleFolder)
                                val result = runCatching {
                                    // Items already in the recycle bin are removed for good; other
                                    // items are moved there, and their recycle-bin identities are
                                    // collected for the completion message.
                                    if (RecycleBinUtil.isRecycleBinMedia(item)) deleteFromRecycleBin(app, item)
                                    else moveMediaToRecycleBin(app, item, onRecycled = { recycleBinIdentities.add(it) })
                                }
                                // Any exception turns into false here, so a throwing item counts
                                // as failed unless it is the pending-recovery case.
                                val success = result.getOrDefault(false)
                                // The file change went through but its metadata still has to be recovered.
                                val finishedButPendingRecovery =
                                    result.exceptionOrNull() is RecycleOperationPendingException
                                if (finishedButPendingRecovery) pendingRecoveryCount++
                                if (success || finishedButPendingRecovery) results.add(item)
                                TransferProgress.fileDone(progressId, item, success)
                            }
                        } finally {
                            // NonCancellable makes sure the deletion batch is closed with the
                            // items finished so far, even when the loop ends by cancellation or by
                            // an exception.
                            withContext(NonCancellable + Dispatchers.Main) {
                                app.libraryViewModel.endKnownDeletionBatch(results)
                            }
                        }
                        succeededItems = results.toList()
                        withContext(Dispatchers.Main) {
                            app.libraryViewModel.removeMediaItems(succeededItems)
                            app.libraryViewModel.reconcileMediaChanges(succeededItems)
                            // Pending-recovery items are in succeededItems, so with 10 requested,
                            // 6 moved and 1 pending, failedCount is 3.
                            val failedCount = requested.size - succeededItems.size
                            // The branches are checked in order, so pending recovery is reported
                            // even when a stop was requested, and a stop is reported before full
                            // success is checked.
                            when {
                                pendingRecoveryCount > 0 -> {
                                    DeleteNotificationHelper.showCanceled(app)
                                    app.showMessage(
                                        "$pendingRecoveryCount file operation(s) completed their file changes but still need metadata recovery. $failedCount other item(s) were not completed."
                                    )
                                }
                                TransferProgress.shouldStop(progressId) -> {
                                    DeleteNotificationHelper.showCanceled(app)
                                    DeleteCompletion.show(
                                        app,
                                        "${succeededItems.size} files deleted. Remaining files were kept.",
                                        recycleBinIdentities,
                                        title = "Delete stopped"
                                    )
                                }
                                failedCount == 0 -> {
                                    DeleteNotificationHelper.showComplete(app, succeededItems.size)
                                    DeleteCompletion.show(
                                        app,
                                        app.getString(R.string.deleted),
                                        recycleBinIdentities,
                                        count = succeededItems.size
                                    )
                                }
                                else -> {
                                    DeleteNotificationHelper.showCanceled(app)
                                    app.showMessage(
                                        "Could not complete $failedCount item(s). Check their status before retrying."
                                    )
                                }
                            }
                        }
                        // These ids are the task's result; the empty set applies when the guarded
                        // transfer yields null.
                        results.map { it.id }.toSet()
                    } ?: emptySet()
                }
            )
        } catch (error: Exception) {
            // The batch could not be queued, so release its progress entry here.
            TransferProgress.finish(progressId)
            // The error is rethrown after cleanup, so the caller still sees that queueing failed.
            throw error
        }
        // This suspends until the queued task has finished, which is what makes succeededItems
        // final before reconcile runs.
        MoveQueue.await(queuedOperationId)

        reconcile(succeededItems)
    }
}
