package app.iso.gk.viewmodel

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.IntentSender
import android.os.Build
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.AutoOrganizeHistory
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MirrorMoveConsent
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.currentMediaLocation
import java.io.File
import java.util.concurrent.CancellationException

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {

        private companion object

        internal var batchMoved: MutableList<Pair<MediaItemObj, MediaItemObj>>? = null
        internal var copyOnly = false
        internal var nextMoveIndex = 0
        private var organizerAllowed: (() -> Boolean)? = null
        internal var organizerCurrentFile: ((String, String) -> Unit)? = null
        private var organizerMayPrompt = false
        internal var organizerProgress: ((Int, Int, String) -> Unit)? = null
        private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null
        private var organizerSourceChanged = false
        private var overwriteBackup: File? = null
        internal var progressMoved = 0
        internal var progressTotal = 0
        internal var skippedFiles = 0
        internal var transferProgressId = 0L
        private var undoTransfer = false
        private val permissionForMoveMLD = MutableLiveData<SingleEvent<IntentSender>>()
        internal var pendingMoveItems: List<MediaItemObj>? = null
        private val undoEntries = LinkedHashMap<Long, TransferCompletion.Entry>()
        private val completedMoveIds: MutableSet<Long> = mutableSetOf()
        private val conflictSkipped: MutableList<MediaItemObj> = mutableListOf()
        private var recordOrganizerHistory = false
        private var destinationFolders: Map<String, String> = emptyMap()
        private val mirrorMoveConsent = MirrorMoveConsent()

        private suspend fun moveItemsAfterScan(
            items: List<MediaItemObj>,
            targetFolderPath: String,
            albumName: String,
        ): Int {

            val ctx = getApplication<Application>()
            var movedCount = progressMoved
            TransferProgress.start(transferProgressId)
            for (index in nextMoveIndex..<items.size) {
                organizerAllowed?.takeIf { !it() }?.let { TransferProgress.cancel(transferProgressId) }
                if (TransferProgress.shouldStop(transferProgressId)) break
                organizerSourceChanged = false
                val queued = items[index]
                val source = organizerSourceAllowed
                val item = runCatching {
                    if (source == null) queued else currentMediaLocation(ctx, queued)
                }.getOrNull()
                if (item == null || (source != null && (
                            item.folderPath != queued.folderPath ||
                                    item.nameRaw != queued.nameRaw ||
                                    !source(item)))
                ) {
                    skippedFiles++
                    nextMoveIndex = index + 1
                    TransferProgress.skipped(transferProgressId, queued)
                    organizerProgress?.invoke(
                        progressMoved,
                        skippedFiles,
                        "Skipped a file that moved or was deleted after matching",
                    )
                    continue
                }
                val destinationFolder =
                    destinationFolders[item.folderPath ?: ""] ?: targetFolderPath
                val allowed = mirrorMoveConsent.allow(
                    ctx,
                    transferProgressId,
                    item.nameRaw ?: "",
                    item.folderPath ?: "",
                    destinationFolder,
                    copyOnly,
                    allowPrompt = organizerProgress == null || organizerMayPrompt,
                )
                if (!allowed) {
                    organizerProgress?.invoke(
                        progressMoved,
                        skippedFiles,
                        "Mirror destination needs approval · source files retained",
                    )
                    TransferProgress.cancel(transferProgressId)
                    return movedCount
                }
                TransferProgress.file(transferProgressId, item, destinationFolder)
                organizerCurrentFile?.invoke(
                    File(item.folderPath ?: "", item.nameRaw ?: item.name).path,
                    destinationFolder,
                )
                try {
                    organizerProgress?.invoke(
                        movedCount,
                        skippedFiles,
                        "${if (copyOnly) "Copying" else "Moving"} ${item.nameRaw}",
                    )
                    LibraryDebugLog.mark(
                        ctx,
                        "move.item.start",
                        "index=$index" +
                                "${item.id} " +
                                "name=${item.nameRaw} " +
                                "from=${item.folderPath} " +
                                "target=$destinationFolder"
                    )
                    val canUseDirectAccess =
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                                        Environment.isExternalStorageManager())
                    val conflict = resolveConflict(item, destinationFolder)
                    if (conflict.first && conflict.second == null) {
                        conflictSkipped.add(item)
                        if (!TransferProgress.shouldStop(transferProgressId)) {
                            skippedFiles++
                            if (organizerProgress != null && recordOrganizerHistory)
                                AutoOrganizeHistory.file(
                                    ctx,
                                    "Skipped · source retained",
                                    item,
                                )
                            organizerProgress?.invoke(
                                movedCount,
                                skippedFiles,
                                "Skipped ${item.nameRaw}",
                            )
                            TransferProgress.skipped(transferProgressId, item)
                            nextMoveIndex = index + 1
                            continue
                        }
                        return movedCount
                    }
                    // Copies fall back to SD card access and then to primary storage
                    val moved = if (conflict.first) conflict.second
                    else if (!copyOnly) moveMatchedFile(item, destinationFolder)
                    else {
                        var copied = if (canUseDirectAccess) copyLegacyFile(item, destinationFolder) else null
                        if (copied == null) copied = moveWithSdCardAccess(item, destinationFolder)
                        if (copied == null) copied = autoMoveToPrimary(item, destinationFolder)
                        copied
                    }
                    if (moved == null) {
                        LibraryDebugLog.mark(ctx, "move.item.not_moved", "${item.id}")
                        if (organizerProgress != null && recordOrganizerHistory)
                            AutoOrganizeHistory.file(
                                ctx,
                                "Move failed · source retained",
                                item,
                            )
                        organizerProgress?.invoke(
                            movedCount,
                            skippedFiles,
                            "Could not ${if (copyOnly) "copy" else "move"} ${item.nameRaw}",
                        )
                        TransferProgress.fileDone(transferProgressId, item, false)
                        nextMoveIndex = index + 1
                        continue
                    }
                    if (!undoTransfer) undoEntries[item.id] =
                        TransferCompletion.Entry(item, moved, overwriteBackup)
                    overwriteBackup = null
                    completedMoveIds.add(item.id)
                    organizerCurrentFile?.invoke(
                        File(moved.folderPath ?: "", moved.nameRaw ?: moved.name).path,
                        destinationFolder,
                    )
                    batchMoved?.add(item to moved)
                        ?: recordMovedItem(item, moved)
                    movedCount++
                    progressMoved = movedCount
                    LibraryDebugLog.mark(
                        ctx,
                        "move.item.done",
                        "${item.id} " +
                                "moved=$movedCount/$progressTotal"
                    )
                    MoveNotificationHelper.showProgress(
                        ctx,
                        movedCount,
                        progressTotal,
                        albumName,
                        copyOnly,
                    )
                    organizerProgress?.invoke(
                        movedCount,
                        skippedFiles,
                        "${if (copyOnly) "Copied" else "Moved"} ${item.nameRaw}",
                    )
                    TransferProgress.fileDone(transferProgressId, item, true)
                    nextMoveIndex = index + 1
                } catch (security: SecurityException) {
                    LibraryDebugLog.mark(
                        ctx,
                        "move.item.security",
                        "${item.id} " +
                                "message=${security.message}"
                    )
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) return -2
                    val recoverable = security as? RecoverableSecurityException ?: throw security
                    pendingMoveItems = items
                    progressMoved = movedCount
                    permissionForMoveMLD.postValue(SingleEvent(recoverable.userAction.actionIntent.intentSender))
                    return -1
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    AppDiagnostics.report("move.item", error)
                    LibraryDebugLog.mark(
                        ctx,
                        "move.item.exception",
                        "${item.id} " +
                                "message=${error.message}"
                    )
                    return movedCount
                }
            }
            return movedCount
        }

}
