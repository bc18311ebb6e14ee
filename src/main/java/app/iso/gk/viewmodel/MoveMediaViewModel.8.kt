package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MoveFileNames
import app.iso.gk.utils.MovePaths
import app.iso.gk.utils.RecycleFileExtras
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.readMediaMetadata
import java.io.File
import java.security.MessageDigest

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val BUFFER_SIZE = 64 * 1024
    }

    internal var copyOnly: Boolean = false
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null
    private var organizerSourceChanged: Boolean = false
    internal var restoreName: String? = null
    internal var transferProgressId: Long = 0L

    private suspend fun moveMatchedFile(
        item: MediaItemObj,
        destinationFolderPath: String,
    ): MediaItemObj? {
        // Direct file access: before scoped storage, or with all-files access.
        val requestedFullStoragePath =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        Environment.isExternalStorageManager()
                )

        fun moveThroughMediaStore(source: MediaItemObj): MediaItemObj? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            // The MediaStore route is only tried when the source folder maps to a relative path.
            // Otherwise this returns null and the file-based routes run.
            if (source.folderPath?.let { toRelativePath(it) } == null) return null
            return moveMediaStoreItem(source, destinationFolderPath)
        }

        val relativeStoreResult =
            moveThroughMediaStore(item)
        // A non-null result ends the move. So does a zero-row update under the organizer filter,
        // since the source no longer matches the file that was chosen; falling back to a direct or
        // SD copy would then act on a different file.
        if (relativeStoreResult != null || organizerSourceChanged) return relativeStoreResult

        // This check is repeated before each fallback because an earlier attempt may have taken
        // time.
        if (!organizerSourceStillCurrent(item)) return null

        val physicalResult =
            if (requestedFullStoragePath) moveLegacyFile(item, destinationFolderPath) else null
        if (physicalResult != null) return physicalResult

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        if (!organizerSourceStillCurrent(item)) return null

        return moveWithSdCardAccess(
            item,
            destinationFolderPath,
        )
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun moveMediaStoreItem(
        item: MediaItemObj,
        destinationFolderPath: String,
    ): MediaItemObj? {
        val context = getApplication<Application>()
        if (
            item.uri?.authority != MediaStore.AUTHORITY ||
            RecycleFileExtras.generic(item)
        ) {
            return null
        }

        val relativePath = toRelativePath(destinationFolderPath) ?: run {
            LibraryDebugLog.mark(
                context,
                "move.mediastore.skip",
                "id=${item.id} reason=relative_path target=$destinationFolderPath",
            )
            return null
        }

        // restoreName, when set, replaces the item's own name for the new entry.
        val fileName = restoreName ?: item.nameRaw ?: return null
        // A candidate counts as taken when a MediaStore row already has DATA equal to the
        // destination folder plus that name.
        val uniqueName =
            MoveFileNames.unique(fileName) { candidate ->
                val resolver = context.contentResolver
                val mediaStoreUri = MediaStore.Files.getContentUri("external")
                val targetPath = File(destinationFolderPath, candidate).absolutePath
                resolver.query(
                    mediaStoreUri,
                    arrayOf(MediaStore.MediaColumns._ID),
                    "${MediaStore.MediaColumns.DATA}=?",
                    arrayOf(targetPath),
                    null,
                )?.use { cursor -> cursor.moveToFirst() } == true
            }

        // When an organizer filter is set, the update only matches the row whose DATA still equals
        // the original folder and name. Zero rows then sets organizerSourceChanged instead of
        // counting as an ordinary miss.
        return kotlin.runCatching {
            context.contentResolver.update(
                item.uri ?: return null,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    put(MediaStore.MediaColumns.DISPLAY_NAME, uniqueName)
                },
                if (organizerSourceAllowed != null) "${MediaStore.MediaColumns.DATA}=?" else null,
                if (organizerSourceAllowed != null) arrayOf(File(item.folderPath.orEmpty(), item.nameRaw.orEmpty()).path) else null,
            ).also { updatedRows ->
                if (updatedRows == 0 && organizerSourceAllowed != null) {
                    organizerSourceChanged = true
                }
                LibraryDebugLog.mark(
                    context,
                    "move.mediastore.result",
                    "id=${item.id} relative=$relativePath updated=$updatedRows",
                )
            }.takeIf { updatedRows -> updatedRows > 0 }?.let {
                readMediaMetadata(
                    context,
                    item.copy(
                        nameRaw = uniqueName,
                        folderName = File(destinationFolderPath).name,
                        folderPath = destinationFolderPath,
                    ),
                    false,
                )
            }
        }.getOrElse { error ->
            if (error is SecurityException) throw error
            // SecurityException is rethrown before this point so the caller can handle it. Any
            // other failure is logged and treated as "not moved".
            LibraryDebugLog.mark(
                context,
                "move.mediastore.exception",
                "id=${item.id} message=${error.message}",
            )
            null
        }
    }

    suspend fun moveWithSdCardAccess(
        mediaItem: MediaItemObj,
        targetFolderPath: String,
    ): MediaItemObj? {
        val context = getApplication<Application>()
        val treeUri =
            findTreeForPath(targetFolderPath) ?: run {
                LibraryDebugLog.mark(
                    context,
                    "move.sd.skip",
                    "id=${mediaItem.id} reason=no_tree_uri",
                )
                return null
            }

        val relativePath =
            getRelativePathForTree(treeUri, targetFolderPath) ?: run {
                LibraryDebugLog.mark(
                    context,
                    "move.sd.skip",
                    "id=${mediaItem.id} reason=relative_path target=$targetFolderPath tree=$treeUri",
                )
                return null
            }

        val targetDirectory =
            getOrCreateFolder(treeUri, relativePath) ?: run {
                LibraryDebugLog.mark(
                    context,
                    "move.sd.skip",
                    "id=${mediaItem.id} reason=target_folder relative=$relativePath",
                )
                return null
            }

        val fileName =
            mediaItem.nameRaw ?: run {
                LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_name")
                return null
            }

        val sourceUri =
            mediaItem.uri ?: run {
                LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_uri")
                return null
            }
        val targetName =
            uniqueDocumentName(targetDirectory, restoreName ?: fileName)
        // MIME type order: the item's own non-blank value, then the resolver's type, then a
        // generic binary type.
        val mimeType =
            mediaItem.mimeType?.takeIf { it.isNotBlank() }
                ?: context.contentResolver.getType(sourceUri)
                ?: "application/octet-stream"
        val targetFile =
            targetDirectory.createFile(mimeType, targetName)
                ?: return null

        val sourcePath = mediaItem.folderPath?.let { File(it, fileName).absolutePath }
        // If the source path lies under a granted tree, its document URI is used for both reading
        // and deleting. Otherwise the original content URI is used.
        val sourceDocumentUri =
            sourcePath?.let { path ->
                findTreeForPath(path)?.let { sourceTree ->
                    val volumeRoot = Environment.getExternalStorageDirectory().absolutePath
                    val documentId =
                        MovePaths.documentId(volumeRoot, path) ?: return@let null
                    DocumentsContract.buildDocumentUriUsingTree(sourceTree, documentId)
                }
            }
        val originalUri = sourceDocumentUri ?: sourceUri
        // The source hash is built while copying, so the source is read only once.
        val digest = MessageDigest.getInstance("SHA-256")
        var copiedBytes = 0L
        val copied =
            runCatching {
                context.contentResolver.openInputStream(originalUri).use { input ->
                    checkNotNull(input) { "Could not open source" }
                    context.contentResolver.openOutputStream(targetFile.uri, "w").use { output ->
                        checkNotNull(output) { "Could not open destination" }
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            copiedBytes += read.toLong()
                            // Progress is reported as a running total after each chunk, not per
                            // chunk.
                            TransferProgress.bytes(transferProgressId, copiedBytes)
                        }
                    }
                }
                TransferProgress.verifying(transferProgressId)
                val verifyDigest = MessageDigest.getInstance("SHA-256")
                var verifiedBytes = 0L
                // The destination is read back in full, and its hash is compared with the source
                // hash.
                context.contentResolver.openInputStream(targetFile.uri).use { input ->
                    checkNotNull(input) { "Could not verify destination" }
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        verifyDigest.update(buffer, 0, read)
                        verifiedBytes += read.toLong()
                    }
                }
                val sourceDigest = digest.digest()
                val copyVerified =
                    copiedBytes == verifiedBytes && sourceDigest.contentEquals(verifyDigest.digest())
                check(copyVerified) { "Check failed." }
                // A size of 0 is treated as unknown. Any positive size must equal the number of
                // bytes copied.
                if (mediaItem.size > 0) check(mediaItem.size == copiedBytes) { "Check failed." }
                LibraryDebugLog.mark(
                    context,
                    "move.copy.verified",
                    "id=${mediaItem.id} bytes=$copiedBytes sha256=${sourceDigest.joinToString("") { "%02x".format(it) }}",
                )
            }.isSuccess
        // Any failure in copying or verifying removes the partly written target. This leaves no
        // stray file behind.
        if (!copied) {
            targetFile.delete()
            return null
        }

        // In copy-only mode the source is kept, and that counts as success. A resolver delete only
        // counts when it removes at least one row.
        val deleted =
            copyOnly ||
                kotlin.runCatching {
                    sourceDocumentUri?.let { DocumentsContract.deleteDocument(context.contentResolver, it) }
                        ?: (context.contentResolver.delete(sourceUri, null, null) > 0)
                }.getOrDefault(false)
        if (!deleted) {
            LibraryDebugLog.mark(
                context,
                "move.sd.delete_source_failed",
                "id=${mediaItem.id}",
            )
            // If the source cannot be removed, the copy is discarded so the move does not leave
            // two copies.
            targetFile.delete()
            return null
        }
        // After a real move, the old path is indexed again so that the stale entry for it is
        // updated.
        if (!copyOnly && sourcePath != null) {
            indexPath(sourcePath)
        }

        return scannedDestination(
            mediaItem,
            targetFolderPath,
            targetName,
            targetFile.uri,
        )
    }
}
