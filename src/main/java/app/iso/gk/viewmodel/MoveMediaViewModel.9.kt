package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MoveFileNames
import app.iso.gk.utils.MovePaths
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.VerifiedFileCopy
import app.iso.gk.utils.readMediaMetadata
import java.io.File
import java.security.MessageDigest

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {
    var copyOnly: Boolean = false
    var restoreName: String? = null
    var transferProgressId = 0L

    private companion object

    suspend fun autoMoveToPrimary(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        // RELATIVE_PATH and IS_PENDING are only available from Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val target = toRelativePath(targetFolderPath) ?: return null
        // Only targets under one of these top-level folders are accepted, e.g. "Pictures/Trips".
        if (target.substringBefore('/') !in setOf("Download", "Pictures", "Movies", "DCIM")) return null

        val ctx = getApplication<Application>()
        val sourceUri = mediaItem.uri ?: return null
        val sourceName = mediaItem.nameRaw ?: return null
        val sourcePath = File(mediaItem.folderPath ?: return null, sourceName).absolutePath
        // A move needs a granted tree covering the source so it can be deleted later. Bail out
        // before anything is inserted.
        if (!copyOnly && findTreeForPath(sourcePath) == null) return null

        val collection = when {
            target.startsWith("Download/") -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            mediaItem.isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            mediaItem.isImage -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        }
        // Candidate names are checked against the absolute path in the DATA column, so an existing
        // file in the target folder is never overwritten.
        val displayName = MoveFileNames.unique(restoreName ?: sourceName) { candidate ->
            ctx.contentResolver.query(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DATA}=?",
                arrayOf(File(targetFolderPath, candidate).absolutePath),
                null
            )?.use { it.moveToFirst() } == true
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mediaItem.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, target)
            // The row stays pending, and hidden from other apps, until the copy is verified. It is
            // published only at the publish step below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val targetUri = ctx.contentResolver.insert(collection, values) ?: return null

        val sourceTree = findTreeForPath(sourcePath)
        val sourceDocument = sourceTree?.let {
            MovePaths.documentId(
                Environment.getExternalStorageDirectory().absolutePath,
                sourcePath
            )?.let { id -> DocumentsContract.buildDocumentUriUsingTree(it, id) }
        }
        // The tree document is preferred over the media URI. Otherwise the item's own URI is read.
        val source = sourceDocument ?: sourceUri
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        val copySucceeded = runCatching {
            ctx.contentResolver.openInputStream(source).use { input ->
                checkNotNull(input) { "Could not open source" }
                ctx.contentResolver.openOutputStream(targetUri, "w").use { output ->
                    checkNotNull(output) { "Could not open destination" }
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        copied += read
                        TransferProgress.bytes(transferProgressId, copied)
                    }
                }
            }
            // Read the destination back and compare its size and hash with what was written.
            TransferProgress.verifying(transferProgressId)
            val targetDigest = MessageDigest.getInstance("SHA-256")
            var verified = 0L
            ctx.contentResolver.openInputStream(targetUri).use { verifyInput ->
                checkNotNull(verifyInput) { "Could not verify destination" }
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = verifyInput.read(buffer)
                    if (read < 0) break
                    targetDigest.update(buffer, 0, read)
                    verified += read
                }
            }
            val sourceDigest = digest.digest()
            // Both the byte count and the SHA-256 of the read-back must match what was written.
            check(copied == verified && sourceDigest.contentEquals(targetDigest.digest()))
            // A size of zero or less is treated as unknown, and the check is skipped.
            check(mediaItem.size <= 0L || mediaItem.size == copied)
            LibraryDebugLog.mark(
                ctx,
                "move.copy.verified",
                "id=${mediaItem.id} bytes=$copied sha256=${sourceDigest.joinToString("") { "%02x".format(it) }}"
            )
        }.isSuccess
        // Any failure while copying or verifying deletes the pending row, so no partial file is
        // left behind.
        if (!copySucceeded) {
            ctx.contentResolver.delete(targetUri, null, null)
            return null
        }

        val published = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        if (runCatching { ctx.contentResolver.update(targetUri, published, null, null) }.getOrDefault(0) <= 0) {
            ctx.contentResolver.delete(targetUri, null, null)
            return null
        }
        // The source is deleted only after the destination is published, so the item always exists
        // in at least one place. If deletion fails, the new copy is removed so the item is not
        // left in two places.
        val sourceRemoved = copyOnly || runCatching {
            sourceDocument != null && DocumentsContract.deleteDocument(ctx.contentResolver, sourceDocument)
        }.getOrDefault(false)
        if (!sourceRemoved) {
            ctx.contentResolver.delete(targetUri, null, null)
            return null
        }
        if (!copyOnly) indexPath(sourcePath)

        // The display name becomes the target folder's last path segment.
        return ctx.readMediaMetadata(
            mediaItem.copy(uri = targetUri, nameRaw = displayName, name = File(targetFolderPath).name, folderPath = targetFolderPath),
            playableRequired = false
        )
    }

    suspend fun copyLegacyFile(item: MediaItemObj, folder: String): MediaItemObj? {
        val source = File(item.folderPath ?: return null, item.nameRaw ?: return null)
        val directory = File(folder).apply { mkdirs() }
        val target = uniqueFile(directory, restoreName ?: source.name)
        TransferProgress.target(transferProgressId, target.path)
        return try {
            VerifiedFileCopy.copy(
                source,
                target,
                item.size,
                onBytes = { TransferProgress.bytes(transferProgressId, it) },
                onVerifying = { TransferProgress.verifying(transferProgressId) }
            )
            scannedDestination(item, folder, target.name, Uri.fromFile(target))
        } catch (e: Exception) {
            // Removes a partial or unverified copy. The source is never touched here.
            target.delete()
            null
        }
    }
}
