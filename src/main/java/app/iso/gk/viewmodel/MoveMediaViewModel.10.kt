package app.iso.gk.viewmodel

import android.app.Application
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaIdentity
import app.iso.gk.utils.MoveFileNames
import app.iso.gk.utils.MovePaths
import app.iso.gk.utils.TransferAutomation
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.readMediaMetadata
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    internal var batchIndexPaths: LinkedHashSet<String>? = null
    private var completionPublished = false
    internal var copyOnly = false
    private var overwriteBackup: File? = null
    internal var restoreName: String? = null
    internal var transferProgressId = 0L
    private var undoTransfer = false
    private val favorites = FavoritesRepository(application)
    internal var pendingAlbumName: String? = null
    private val undoEntries = LinkedHashMap<Long, TransferCompletion.Entry>()

    private suspend fun moveLegacyFile(item: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        val sourcePath = item.folderPath ?: return null
        val fileName = item.nameRaw ?: return null
        val source = File(sourcePath, fileName)

        if (!source.exists()) {
            LibraryDebugLog.mark(getApplication(), "move.legacy.skip", "id=${item.id} reason=missing_source path=${source.absolutePath}")
            return null
        }

        val target = File(targetFolderPath)
        if (!target.exists()) target.mkdirs()
        // restoreName overrides the file name, and a unique name avoids overwriting an existing
        // file.
        val destination = uniqueFile(target, restoreName ?: fileName)
        TransferProgress.target(transferProgressId, destination.path)

        // renameTo can fail, for example across storage volumes, so a failed rename falls back to
        // copy-then-delete instead of giving up.
        val moved = source.renameTo(destination)
        LibraryDebugLog.mark(getApplication(), "move.legacy.result", "id=${item.id} moved=$moved target=${destination.absolutePath}")
        if (moved) {
            // Rescanning the old path lets the media scanner drop its stale entry for the moved
            // file.
            indexPath(source.absolutePath)
            return scannedDestination(item, targetFolderPath, destination.name, Uri.fromFile(destination))
        }

        val copied = copyLegacyFile(item, targetFolderPath) ?: return null
        // When the source cannot be deleted, the copy is removed again so the file never ends up
        // in both folders, and that path is rescanned to drop it from the index.
        if (!source.delete()) {
            File(targetFolderPath, copied.nameRaw ?: return null).delete()
            indexPath(File(targetFolderPath, copied.nameRaw!!).absolutePath)
            return null
        }
        indexPath(source.absolutePath)
        return copied
    }

    private fun indexPath(path: String) {
        // With a batch set, paths are only collected for one later scan; otherwise each path is
        // scanned right away.
        val batch = batchIndexPaths
        if (batch != null) batch.add(path)
        else MediaScannerConnection.scanFile(getApplication(), arrayOf(path), null, null)
    }

    private suspend fun scannedDestination(original: MediaItemObj, folderPath: String, fileName: String, fallback: android.net.Uri): MediaItemObj {
        val context: Context = getApplication()
        val path = File(folderPath, fileName).absolutePath

        val batch = batchIndexPaths
        // In batch mode there is no scan to wait for, so the id and Uri come from the file Uri.
        if (batch != null) {
            batch.add(path)
            return original.copy(
                id = MediaIdentity.externalId(fallback.toString()),
                originalUri = fallback,
                folderPath = folderPath,
                title = fileName.substringBeforeLast('.'),
                nameRaw = fileName,
                folderLabel = File(folderPath).name
            )
        }

        // Waits for the media scanner to index the file; null when it does not answer in time.
        val scanned = withTimeoutOrNull(10_000L) {
            suspendCancellableCoroutine<Uri?> { continuation ->
                MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, uri ->
                    if (continuation.isActive) continuation.resume(uri)
                }
            }
        }
        val uri = scanned ?: fallback
        // The original id is kept only when the scanner returned a Uri; otherwise the id is
        // derived from the file Uri string.
        val id = if (scanned != null) original.id else MediaIdentity.externalId(fallback.toString())
        val moved = original.copy(
            id = id,
            originalUri = uri,
            folderPath = folderPath,
            title = fileName.substringBeforeLast('.'),
            nameRaw = fileName,
            folderLabel = File(folderPath).name
        )
        // Metadata is re-read only for an indexed file.
        return if (scanned != null) context.readMediaMetadata(moved, false) else moved
    }

    private fun toRelativePath(absolutePath: String): String? =
        MovePaths.primaryRelativePath(Environment.getExternalStorageDirectory().absolutePath, absolutePath)

    private fun getRelativePathForTree(treeUri: Uri, absolutePath: String): String? {
        val storageRoot = Environment.getExternalStorageDirectory().absolutePath
        val sourceDocumentId = MovePaths.documentId(storageRoot, absolutePath) ?: return null
        // getTreeDocumentId throws for a Uri that is not a tree, which becomes null here.
        val treeDocumentId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull() ?: return null
        return MovePaths.relativeToTree(treeDocumentId, sourceDocumentId)
    }

    private fun getOrCreateFolder(treeUri: Uri, relativePath: String): DocumentFile? {
        var folder = DocumentFile.fromTreeUri(getApplication(), treeUri) ?: return null
        // Blank segments are dropped, so "/DCIM//Trips/" walks DCIM then Trips. Existing folders
        // are reused, and null is returned if one cannot be created.
        relativePath.split(File.separatorChar).filter { it.isNotBlank() }.forEach { segment ->
            folder = folder.findFile(segment) ?: folder.createDirectory(segment) ?: return null
        }
        return folder
    }

    private fun uniqueDocumentName(folder: DocumentFile, fileName: String): String =
        MoveFileNames.unique(fileName) { folder.findFile(it) != null }

    private fun uniqueFile(folder: File, fileName: String): File =
        File(folder, MoveFileNames.unique(fileName) { File(folder, it).exists() })

    internal fun finishTransfer() {
        TransferProgress.finish(transferProgressId)
        // Progress always finishes, but the completion is published at most once and never for an
        // undo transfer.
        if (undoTransfer || completionPublished) return
        completionPublished = true
        // Entries are copied before clearing because the undo action keeps using them.
        val entries = undoEntries.values.toList()
        undoEntries.clear()
        if (entries.isEmpty()) {
            TransferCompletion.finishWithoutReceipt(transferProgressId)
            overwriteBackup?.delete()
            return
        }
        val context: Context = getApplication()
        val repository = favorites
        // copyOnly is read once so later changes to the field do not affect this undo.
        val transferCopyOnly = copyOnly
        val undo: suspend () -> Unit = { undoTransferAction(context, repository, entries, transferCopyOnly) }
        TransferAutomation.completed(
            context = context,
            folderPaths = entries.mapNotNull { it.destination.folderPath },
            copyOnly = transferCopyOnly
        )
        TransferCompletion.offer(transferProgressId, transferCopyOnly, pendingAlbumName, entries, undo)
    }
}
