package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import app.iso.gk.utils.DirectMoveNames
import app.iso.gk.utils.TransferConflictPreferences
import app.iso.gk.utils.TransferConflicts
import app.iso.gk.utils.TransferProgress
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {
    private companion object

    // When set, the source is kept after its destination has been overwritten.
    var copyOnly = false

    // Optional progress reporter: moved count, skipped count and a message.
    var organizerProgress: ((done: Int, failed: Int, message: String) -> Unit)? = null
    private var progressMoved = 0
    private var skippedFiles = 0

    // Once the user chooses a conflict action with “apply to all”, every
    // subsequent destination conflict in the same batch uses the same decision.
    private var conflictPolicy: TransferConflicts.Decision? = null

    // Id of the transfer progress job for this batch; conflict requests,
    // verification and cancellation report to it.
    var transferProgressId: Long = 0L

    // Set for organiser batches; when present, a MediaStore source is
    // deleted through its data path.
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null

    // Copy of the destination bytes replaced by the current item's overwrite.
    private var overwriteBackup: File? = null
    // When set, used as the destination name instead of the source's own.
    var restoreName: String? = null

    // Handles a destination conflict. The new bytes are staged and the existing
    // destination is backed up before it is replaced. The first value tells
    // whether the conflict was handled, the second is the scanned destination.
    private suspend fun resolveConflict(
        item: MediaItemObj,
        destinationPath: String,
    ): Pair<Boolean, MediaItemObj?> {
        val app = getApplication<Application>()
        // The destination name prefers restoreName; with no name at all the conflict is reported
        // as not handled.
        val name = restoreName ?: item.nameRaw ?: return false to null
        val destination = File(destinationPath, name)
        val source = File(item.folderPath.orEmpty(), item.nameRaw.orEmpty())
        val directConflict =
            destination.isFile && destination.canRead() && destination.canWrite()
        val directFolder = DirectMoveNames.accessible(File(destinationPath))

        // The name is still free in the destination folder: there is no conflict.
        if (DirectMoveNames.available(File(destinationPath), name)) {
            return false to null
        }

        val documentTree =
            if (directFolder) null else findTreeForPath(destinationPath)
        val document =
            documentTree
                ?.let { tree ->
                    val folder = getRelativePathForTree(tree, destinationPath)
                    folder?.let { getOrCreateFolder(tree, it) }
                }?.findFile(name)
        // The elvis binds to the document branch only, so a missing document gives size and
        // modified time 0 while a direct file keeps its own values.
        var fallbackDestinationUri = if (directConflict) Uri.fromFile(destination) else document?.uri
        var fallbackDestinationSize = if (directConflict) destination.length() else document?.length() ?: 0L
        var fallbackDestinationModified =
            if (directConflict) destination.lastModified() else document?.lastModified() ?: 0L
        // When neither a direct file nor a tree document is found, MediaStore is searched by data
        // path. DATE_MODIFIED is in seconds, so 5 becomes 5000 ms to match File.lastModified.
        if (fallbackDestinationUri == null) {
            app.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED),
                "${MediaStore.Files.FileColumns.DATA}=?",
                arrayOf(destination.path),
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    fallbackDestinationUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), cursor.getLong(0))
                    fallbackDestinationSize = cursor.getLong(1)
                    fallbackDestinationModified = cursor.getLong(2) * 1000
                }
            }
        }
        // Without any URI for the existing destination the conflict is reported as not handled.
        val destinationUri = fallbackDestinationUri ?: return false to null

        // File.lastModified gives 0 for an unreadable or absent path, so the item's URI is queried
        // as a fallback; a query failure leaves 0.
        var sourceModified = source.lastModified()
        if (sourceModified <= 0L) {
            item.uri?.let { uri ->
                runCatching {
                    app.contentResolver
                        .query(
                            uri,
                            arrayOf(MediaStore.MediaColumns.DATE_MODIFIED),
                            null,
                            null,
                            null,
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) sourceModified = cursor.getLong(0) * 1000L
                        }
                }
            }
        }
        // Report that the batch is waiting for the user's decision.
        if (conflictPolicy == null) {
            organizerProgress?.invoke(
                progressMoved,
                skippedFiles,
                "Waiting for your filename conflict decision",
            )
        }
        // The decision comes from the batch policy first, then a saved preference for this name,
        // and only then from asking the user.
        val decision =
            conflictPolicy ?: TransferConflictPreferences.read(app, name) ?: TransferConflicts
                .ask(
                    TransferConflicts.Request(
                        progressId = transferProgressId,
                        fileName = name,
                        sourceSize = item.size,
                        destinationSize = fallbackDestinationSize,
                        sourceModified = sourceModified,
                        destinationModified = fallbackDestinationModified,
                        canResume = copyOnly,
                        sourcePath = source.path,
                        destinationPath = destination.path,
                    ),
                ).also {
                    // Cancel is never kept as the batch policy.
                    if (it.all && it.action != TransferConflicts.Action.CANCEL) {
                        conflictPolicy = it
                    }
                }
        when (decision.action) {
            TransferConflicts.Action.CANCEL -> {
                TransferProgress.cancel(transferProgressId)
                return true to null
            }

            TransferConflicts.Action.SKIP -> return true to null
            // Rename is reported as not handled.
            TransferConflicts.Action.RENAME -> return false to null
            // Newer overwrites only when both times are known and the source is strictly later;
            // equal times skip.
            TransferConflicts.Action.NEWER ->
                if (sourceModified <= 0L ||
                    fallbackDestinationModified <= 0L ||
                    sourceModified <= fallbackDestinationModified
                ) {
                    return true to null
                }
            TransferConflicts.Action.OVERWRITE -> Unit
            else -> {
                TransferProgress.cancel(transferProgressId)
                return true to null
            }
        }
        if (!organizerSourceStillCurrent(item)) return true to null

        // Source and destination are the same file: there is nothing to overwrite.
        if (source.canonicalPath == destination.canonicalPath ||
            item.uri == destinationUri
        ) {
            return true to null
        }

        // The new bytes are staged in the cache before the destination is touched; the finally
        // block deletes the staged file on every path.
        val incoming = File.createTempFile("transfer-overwrite-", ".bin", app.cacheDir)
        try {
            val input: InputStream =
                if (source.isFile && source.canRead()) {
                    FileInputStream(source)
                } else {
                    app.contentResolver.openInputStream(requireNotNull(item.uri))
                        ?: error("Cannot read source")
                }
            input.use { stream -> incoming.outputStream().use { stream.copyTo(it) } }
            // Only compare with a size when the item's size is known.
            if (item.size > 0L && incoming.length() != item.size) error("Source size changed")
            TransferProgress.verifying(transferProgressId)

            // Preserve the current destination bytes before they are replaced.
            // They are used to restore the destination if the move is aborted.
            val undoDir = File(app.filesDir, "transfer-undo").apply { mkdirs() }
            // The backup lives in filesDir; overwriteBackup is set only after the replace
            // succeeds, and a failed copy or replace deletes the backup and rethrows.
            val backup = File.createTempFile("transfer-undo-", ".bin", undoDir)
            try {
                app.contentResolver.openInputStream(destinationUri)!!.use { stream ->
                    backup.outputStream().use { stream.copyTo(it) }
                }
                VerifiedMediaOverwrite.replace(app, destinationUri, incoming)
                overwriteBackup = backup
            } catch (e: Exception) {
                backup.delete()
                throw e
            }
            // In copy-only mode the source is kept and counted as removed, so the overwrite
            // stands.
            val removed = if (copyOnly) {
                true
            } else when {
                // Deletion is tried in order: organiser MediaStore row by data path, direct file,
                // document provider, then a plain resolver delete.
                organizerSourceAllowed != null && item.uri?.authority == MediaStore.AUTHORITY ->
                    app.contentResolver.delete(item.uri!!, "${MediaStore.MediaColumns.DATA}=?", arrayOf(source.path)) > 0
                source.isFile && source.canWrite() ->
                    source.delete()
                item.uri?.authority?.endsWith(".documents") == true ->
                    DocumentsContract.deleteDocument(app.contentResolver, item.uri!!)
                else -> app.contentResolver.delete(requireNotNull(item.uri), null, null) > 0
            }
            if (!removed) {
                // The original could not be removed: restore the previous
                // destination bytes; the original remains present.
                try {
                    VerifiedMediaOverwrite.replace(app, destinationUri, backup)
                    backup.delete()
                } finally {
                    // The field is cleared even when the restore throws, so a later step cannot
                    // reuse this backup.
                    overwriteBackup = null
                }
                error("Original could not be removed; destination restored")
            }
            // Only a removed source is reindexed.
            if (!copyOnly) indexPath(source.path)
            return true to scannedDestination(item, destinationPath, name, destinationUri)
        } finally {
            incoming.delete()
        }
    }
}
