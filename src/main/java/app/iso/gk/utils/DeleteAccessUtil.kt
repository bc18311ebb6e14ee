/*
 * Moves media files into an app recycle directory, restores them from it and purges them, and also
 * checks and opens the all-files-access setting. Each public entry point first asks
 * BackupReadOnly.allow and rebuilds the on-disk file from folderPath and nameRaw. Recycle, restore
 * and purge then prepare a RecycleMoveRecovery or RecycleExitRecovery ticket before touching
 * files. They call finish on success, release the ticket in a finally block and call recover when
 * the operation fails. Moves try a direct move first, then a copy that is checked by fstat,
 * SHA-256 and inode identity before the source is unlinked.
 */
package app.iso.gk.utils

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.system.Os
import android.system.OsConstants

import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.ConfinedFileAccess

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Below Android 11 there is no all-files permission to query, so older versions count as granted.
 */
fun hasAllFilesAccess(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        true
    }
}

/**
 * Both branches target this app's own settings entry through a "package:" URI: the all-files page
 * on Android 11 and later, the app details page before that.
 */
fun allFilesAccessIntent(context: Context): Intent {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
    } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
    }
}

fun openAllFilesAccessSettings(context: Context) {
    val intent = allFilesAccessIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // If no activity handles the per-app page, a second start opens the general all-files list or
    // the top-level settings; that second start is not caught, so it can still throw.
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        val fallbackIntent = Intent(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
            } else {
                Settings.ACTION_SETTINGS
            }
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(fallbackIntent)
    }
}

/**
 * Returns false without touching anything when backups are read-only, all-files access is missing
 * or the item has no URI.
 */
fun deleteMediaDirectly(context: Context, mediaItem: MediaItemObj): Boolean {
    if (!BackupReadOnly.allow(context)) return false
    if (!hasAllFilesAccess()) return false

    val mediaUri = mediaItem.uri ?: return false

    // A document URI is first deleted through its provider; a false result or any throwable falls
    // through to a plain File delete.
    if (DocumentsContract.isDocumentUri(context, mediaUri)) {
        try {
            val documentDeleted = DocumentsContract.deleteDocument(
                context.contentResolver,
                mediaUri
            )

            if (documentDeleted) {
                return true
            }
        } catch (_: Throwable) {
        }
    }

    val mediaFile = buildMediaFile(mediaItem) ?: return false

    // runCatching turns a SecurityException or other failure from exists or delete into false.
    val deleted = runCatching {
        mediaFile.exists() && mediaFile.delete()
    }.getOrDefault(false)

    // The scan runs only after a successful delete, so MediaStore can drop the now missing path.
    if (deleted) {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(mediaFile.absolutePath),
            null,
            null
        )
    }

    return deleted
}

/**
 * For MediaStore items the current location is looked up again first, because the item's folder
 * and name may be stale; if it cannot be found, nothing is moved.
 */
fun moveMediaToRecycleBin(
    context: Context,
    mediaItem: MediaItemObj,
    albumGroup: String? = null,
    source: String? = null,
    onRecycled: (String) -> Unit = {}
): Boolean {
    BackgroundWorkPriority.checkpoint()
    if (!BackupReadOnly.allow(context)) return false
    var currentItem = mediaItem
    val mediaUri = currentItem.uri
    if (mediaUri?.authority == MediaStore.AUTHORITY) {
        currentItem = currentMediaLocation(context, currentItem) ?: return false
    }
    return recycleCurrentMedia(context, currentItem, albumGroup, source, onRecycled)
}

/**
 * Used when a caller already holds an open source descriptor: the supplied transfer writes the
 * target file itself, so no move or copy of the source path happens here.
 */
internal fun recycleConfinedMedia(
    context: Context,
    item: MediaItemObj,
    source: String,
    sourceFd: Int,
    transfer: (File, (FileDescriptor) -> Unit) -> Boolean,
    onRecycled: (String) -> Unit
): Boolean {
    if (!BackupReadOnly.allow(context)) return false
    return recycleCurrentMedia(
        context = context,
        mediaItem = item,
        albumGroup = null,
        source = source,
        onRecycled = onRecycled,
        confinedTransfer = transfer,
        sourceFd = sourceFd
    )
}

private fun recycleCurrentMedia(
    context: Context,
    mediaItem: MediaItemObj,
    albumGroup: String?,
    source: String?,
    onRecycled: (String) -> Unit,
    confinedTransfer: ((File, (FileDescriptor) -> Unit) -> Boolean)? = null,
    sourceFd: Int? = null
): Boolean {
    // Items already in the recycle bin are refused rather than moved into it again.
    if (RecycleBinUtil.isRecycleBinMedia(mediaItem)) return false
    val currentFile = buildMediaFile(mediaItem)
    // Any pending recovery for this path must be settled before the item's state is captured.
    if (currentFile != null) RecycleExitRecovery.requireSettled(context, currentFile.path)
    val media = RecycleMediaState.capture(context, mediaItem).put("source", source.orEmpty())
    if (!hasAllFilesAccess()) return false
    val file = buildMediaFile(mediaItem) ?: return false
    // Only the path-based move needs a regular file on disk; a confined transfer reads from the
    // descriptor instead.
    if (confinedTransfer == null && (!file.exists() || !file.isFile)) return false

    val recycleDir = if (mediaItem.isAudio) {
        RecycleBinUtil.audioRecycleDirectory()
    } else {
        RecycleBinUtil.getRecycleBinDirectory()
    }
    if (!recycleDir.exists() && !recycleDir.mkdirs()) return false
    // Marks the recycle directory so media scanners skip it; the result is ignored because the
    // marker may already exist.
    File(recycleDir, ".nomedia").createNewFile()

    // The bin's own marker already occupies ".nomedia", so a recycled file with that name gets a
    // random unique name instead.
    val targetName = if (file.name.equals(".nomedia", ignoreCase = true)) {
        "nomedia-${UUID.randomUUID()}.obvoto-file"
    } else {
        file.name
    }
    val targetFile = nextAvailableRecycleFile(recycleDir, targetName)
    // The ticket is prepared before any bytes move, so an interrupted move can be rolled back by
    // RecycleMoveRecovery.recover.
    val ticket = RecycleMoveRecovery.prepare(context, mediaItem, targetFile, media, albumGroup, confinedTransfer != null, sourceFd)

    var moved = false
    try {
        moved = runCatching {
            if (confinedTransfer != null) {
                // bindCopy gives the ticket the descriptor of the copy being written, so recovery
                // knows about a partial copy.
                confinedTransfer(targetFile) { descriptor -> RecycleMoveRecovery.bindCopy(ticket, descriptor) }
            } else {
                moveWithoutCopyFallback(file, targetFile) ||
                    copyThenDelete(file, targetFile) { descriptor -> RecycleMoveRecovery.bindCopy(ticket, descriptor) }
            }
        }.getOrDefault(false)
        if (moved) {
            try {
                RecycleMoveRecovery.finish(context, ticket)
            } catch (error: Exception) {
                // Once the file has moved, a failure to record its metadata is thrown rather than
                // reported as false, because the move cannot be treated as not done.
                throw RecycleMetadataPendingException(context, error)
            }
        }
    } finally {
        // Released even when finish throws, so a ticket never stays held by this call.
        RecycleMoveRecovery.release(ticket)
    }
    if (!moved) RecycleMoveRecovery.recover(context)
    // On success the cached item list is cleared, the caller gets the new absolute path, and both
    // the old and new paths are rescanned.
    if (moved) {
        MediaItemsCache.clear(context)
        onRecycled(targetFile.absolutePath)
        LibraryDebugLog.mark(context, "recycle.success", "id=${mediaItem.id} provider=false")
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath, targetFile.absolutePath),
            null,
            null
        )
    }

    return moved
}

// Returns the mount root of a path, or null for the emulated storage outside the primary directory.
private fun storageRoot(path: String): String? {
    // With a primary volume at "/storage/emulated/0", "/storage/emulated/0/DCIM/a.jpg" returns
    // "/storage/emulated/0".
    val emulated = android.os.Environment.getExternalStorageDirectory().absolutePath
    if (path == emulated || path.startsWith("$emulated/")) return emulated
    // For "/storage/ABCD-1234/DCIM/a.jpg" the group is "/storage/ABCD-1234"; for
    // "/storage/emulated/10/a.jpg" it is "/storage/emulated", which the next line turns into null.
    val mounted = "^(/storage/[^/]+)(/.*)?$".toRegex().find(path)?.groupValues?.get(1)
    return mounted.takeIf { it != "/storage/emulated" }
}

fun restoreFromRecycleBin(context: Context, mediaItem: MediaItemObj): Boolean {
    if (!BackupReadOnly.allow(context)) return false
    if (!RecycleBinUtil.isRecycleBinMedia(mediaItem)) return false
    val source = buildMediaFile(mediaItem) ?: return false
    // A recycle move still in progress on this path must be settled before the file can leave the
    // bin.
    RecycleMoveRecovery.requireSettled(context, source.path)
    val originsPreferences = context.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE)
    // The original path is looked up by the URI string first, then by the file's absolute path.
    val original = originsPreferences.getString(mediaItem.uri.toString(), null)
        ?: originsPreferences.getString(source.absolutePath, null)
    val originalDirectory = original?.let { File(it).parentFile } ?: File(
        android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "obvoTo Restored"
    )
    val originalName = original?.let { File(it).name } ?: source.name
    val root = storageRoot(originalDirectory.absolutePath)
    // A known original on a volume that is not mounted is refused, so the file is not restored
    // somewhere else. An unknown original goes to "Pictures/obvoTo Restored".
    if (original != null && (root == null || !java.io.File(root).exists())) return false
    if (!originalDirectory.exists() && !originalDirectory.mkdirs()) return false

    // Never overwrites: an occupied original name becomes, for example, "IMG (1).jpg".
    val target = nextAvailableRecycleFile(originalDirectory, originalName)
    val ticket = RecycleExitRecovery.prepare(context, mediaItem, RecycleExitRecovery.Operation.RESTORE, target)
    var restored = false
    var completed: MediaItemObj? = null
    try {
        // On Android 10 and later, a MediaStore item on the same volume is moved by rewriting its
        // columns instead of copying the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            mediaItem.uri?.authority == MediaStore.AUTHORITY &&
            root != null && storageRoot(source.absolutePath) == root) {
            restored = runCatching {
                val valuesToUpdate = ContentValues().apply {
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        (originalDirectory.absolutePath + "/").removePrefix("$root/")
                    )
                    put(MediaStore.MediaColumns.DISPLAY_NAME, target.name)
                }
                context.contentResolver.update(mediaItem.uri!!, valuesToUpdate, null, null) > 0
            }.getOrDefault(false)
        }
        // Falls back to a file move when the provider update did not happen or failed. This needs
        // all-files access, or write access to both the source and the target directory.
        if (!restored && source.exists() &&
            (hasAllFilesAccess() || source.canWrite() && originalDirectory.canWrite())) {
            restored = runCatching {
                moveWithoutCopyFallback(source, target) ||
                    copyThenDelete(source, target) { descriptor -> RecycleExitRecovery.bindCopy(ticket, descriptor) }
            }.getOrDefault(false)
        }
        if (restored) {
            try {
                // finish returns the restored item; if it throws, the call throws, so completed is
                // set whenever restored is still true afterwards.
                completed = RecycleExitRecovery.finish(context, ticket)
            } catch (error: Exception) {
                throw RecycleExitPendingException(context, true, error)
            }
        }
    } finally {
        RecycleExitRecovery.release(ticket)
    }
    if (!restored) RecycleExitRecovery.recover(context)

    if (restored) {
        MediaScannerConnection.scanFile(context, arrayOf(source.path, target.path), null, null)
        val resultItem = checkNotNull(completed)
        // Library reconciliation runs on the main thread with both the recycled and the restored
        // item.
        Handler(Looper.getMainLooper()).post {
            (context.applicationContext as? App)?.libraryViewModel?.reconcileMediaChanges(
                listOf(mediaItem, resultItem)
            )
        }
        LibraryDebugLog.mark(context, "recycle.restore.success", "originalKnown=${original != null}")
    }
    return restored
}

@Throws(RecycleExitPendingException::class)
fun confirmRecycleProviderDeletion(context: Context, mediaItem: MediaItemObj): Boolean {
    if (!BackupReadOnly.allow(context)) return false
    if (!RecycleBinUtil.isRecycleBinMedia(mediaItem)) return false
    val mediaUri = mediaItem.uri ?: return false
    // A null cursor returns false; the row counts as absent only when the query returns no first
    // row.
    val absent = context.contentResolver.query(
        mediaUri,
        arrayOf(android.provider.BaseColumns._ID),
        null,
        null,
        null
    )?.use { cursor -> !cursor.moveToFirst() } ?: return false
    // Purge is confirmed only once the provider no longer has the row.
    if (!absent) return false
    try {
        RecycleExitRecovery.confirmProviderPurge(context, mediaItem)
    } catch (error: Exception) {
        throw RecycleExitPendingException(context, false, error)
    }
    MediaItemsCache.clear(context)
    LibraryDebugLog.mark(context, "recycle.delete.confirmed", "id=${mediaItem.id} consent=true")
    return true
}

/**
 * A path whose canonical form differs from its absolute form goes through a symlink and is
 * rejected; the file must also resolve inside the recycle directory and be a regular file.
 */
fun isAppOwnedRecycleFile(mediaItem: MediaItemObj): Boolean {
    val file = buildMediaFile(mediaItem) ?: return false
    return runCatching {
        file.canonicalFile == file.absoluteFile &&
            file.canonicalFile.toPath().startsWith(RecycleBinUtil.getRecycleBinDirectory().canonicalFile.toPath()) &&
            file.isFile
    }.getOrDefault(false)
}

fun deleteFromRecycleBin(context: Context, mediaItem: MediaItemObj): Boolean {
    if (!BackupReadOnly.allow(context)) return false
    if (!RecycleBinUtil.isRecycleBinMedia(mediaItem)) return false
    val mediaFile = buildMediaFile(mediaItem) ?: return false
    RecycleMoveRecovery.requireSettled(context, mediaFile.path)

    val mediaUri = mediaItem.uri
    // A file already gone from disk but still backed by a MediaStore URI is handled as a provider
    // deletion that only needs confirming.
    if (!mediaFile.exists() && mediaUri?.authority == MediaStore.AUTHORITY) {
        return confirmRecycleProviderDeletion(context, mediaItem)
    }

    val ticket = RecycleExitRecovery.prepare(context, mediaItem, RecycleExitRecovery.Operation.PURGE)
    var deleted = false
    try {
        if (mediaUri != null && mediaUri.scheme == "content") {
            try {
                deleted = if (DocumentsContract.isDocumentUri(context, mediaUri)) {
                    DocumentsContract.deleteDocument(context.contentResolver, mediaUri)
                } else {
                    context.contentResolver.delete(mediaUri, null, null) > 0
                }
            } catch (error: SecurityException) {
                if (!hasAllFilesAccess()) throw error
            }
        }
        if (!deleted && (hasAllFilesAccess() || isAppOwnedRecycleFile(mediaItem))) {
            // Success also requires the path to be gone after delete returns true.
            deleted = runCatching { mediaFile.exists() && mediaFile.delete() && !mediaFile.exists() }.getOrDefault(false)
        }
        if (deleted) {
            try {
                RecycleExitRecovery.finish(context, ticket)
            } catch (error: Exception) {
                throw RecycleExitPendingException(context, false, error)
            }
            MediaScannerConnection.scanFile(context, arrayOf(mediaFile.path), null, null)
            LibraryDebugLog.mark(context, "recycle.delete.confirmed", "id=${mediaItem.id}")
        }
    } finally {
        RecycleExitRecovery.release(ticket)
    }
    // Recovery runs only when nothing was deleted, after the ticket has been released.
    if (!deleted) RecycleExitRecovery.recover(context)
    return deleted
}

/**
 * Returns null when either the folder path or the raw name is missing.
 */
private fun buildMediaFile(mediaItem: MediaItemObj): File? {
    val folderPath = mediaItem.folderPath ?: return null
    val fileName = mediaItem.nameRaw ?: return null
    return File(folderPath, fileName)
}

/**
 * Worked example: "IMG.jpg" becomes "IMG (1).jpg", then "IMG (2).jpg"; "README" becomes "README
 * (1)". Names are only checked for existence here; the exclusive create in copyThenDelete fails
 * instead of overwriting a name that appears later.
 */
private fun nextAvailableRecycleFile(directory: File, fileName: String): File {
    val initialTarget = File(directory, fileName)
    if (!initialTarget.exists()) return initialTarget

    val nameWithoutExtension = fileName.substringBeforeLast(".", fileName)
    val extension = fileName.substringAfterLast(".", "")
    var counter = 1

    while (true) {
        val candidateName = if (extension.isBlank()) {
            "$nameWithoutExtension ($counter)"
        } else {
            "$nameWithoutExtension ($counter).$extension"
        }

        val candidate = File(directory, candidateName)

        if (!candidate.exists()) {
            return candidate
        }

        counter += 1
    }
}

/**
 * checkNotNull throws for a source without a parent; callers wrap this call in runCatching, so
 * that becomes false.
 */
private fun moveWithoutCopyFallback(source: File, destination: File): Boolean =
    ConfinedFileAccess(checkNotNull(source.parentFile)).use { access -> access.moveTo(source.name, destination) }

// Copies through a pinned source handle, verifies the copy, then unlinks the source.
// If the unlink leaves the copy unconfirmed, the source is written back.
private fun copyThenDelete(source: File, destination: File, bind: ((FileDescriptor) -> Unit)? = null): Boolean {
    // Symlinks at the destination are not followed and an existing file makes the open fail;
    // read/write access lets the copy be digested afterwards.
    val flags = OsConstants.O_NOFOLLOW or OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_RDWR
    return pinRecoveryFile(source).use { sourceHandle ->
        val expected = Os.fstat(sourceHandle.fileDescriptor)
        // Mode 0x180 is octal 600, read and write for the owner only.
        val created = Os.open(destination.path, flags, 0x180)
        // A duplicate descriptor keeps the copy readable for verification after the output stream
        // closes its own.
        ParcelFileDescriptor.dup(created).use { verificationHandle ->
            FileOutputStream(created).use { stream ->
                bind?.invoke(created)
                ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(sourceHandle.fileDescriptor)).use { input ->
                    input.copyTo(stream)
                }
                // The copy is flushed to storage before it is compared or the source is unlinked.
                stream.fd.sync()
                val stable = Os.fstat(sourceHandle.fileDescriptor)
                if (expected.st_size != stable.st_size || expected.st_mtime != stable.st_mtime) return false
                if (stable.st_size != Os.fstat(verificationHandle.fileDescriptor).st_size) return false
                val copiedDigest = sourceHandle.digest()
                if (!copiedDigest.contentEquals(verificationHandle.digest())) return false
                // Both names must still refer to the exact inodes held open, so a path swapped
                // during the copy stops the delete.
                if (!source.stillNames(sourceHandle) || !destination.stillNames(verificationHandle)) return false
                if (!source.delete()) return false
                val destinationStillNamed = destination.stillNames(verificationHandle)
                val afterDelete = Os.fstat(sourceHandle.fileDescriptor)
                // After the unlink, the destination must still be named and the pinned source must
                // have no links left; otherwise the move is not confirmed.
                if (!destinationStillNamed || afterDelete.st_nlink > 0) {
                    // If the source name is gone, its content is written back from the still open
                    // pinned handle.
                    if (!source.exists()) {
                        val compensated = runCatching {
                            Os.lseek(sourceHandle.fileDescriptor, 0, OsConstants.SEEK_SET)
                            FileOutputStream(source).use { output ->
                                ParcelFileDescriptor.AutoCloseInputStream(
                                    ParcelFileDescriptor.dup(sourceHandle.fileDescriptor)
                                ).use { input -> input.copyTo(output) }
                            }
                        }
                        // If the write-back fails, an empty file is created at the source path.
                        if (compensated.isFailure) runCatching { source.createNewFile() }
                    }
                    return false
                }
                true
            }
        }
    }
}

private fun ParcelFileDescriptor.digest(): ByteArray {
    // Duplicated descriptors share the file offset, so the read starts from zero here rather than
    // where a previous read stopped.
    Os.lseek(fileDescriptor, 0, OsConstants.SEEK_SET)
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads through a duplicate, so closing the stream leaves this handle open; data goes to
    // SHA-256 in 64 KiB chunks.
    ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(fileDescriptor)).use { input ->
        val buffer = ByteArray(65_536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest()
}

private fun File.stillNames(held: ParcelFileDescriptor): Boolean =
    runCatching {
        // lstat does not follow links, so a symlink at the path fails the regular-file test. A
        // match needs the same device and inode as the held descriptor, and any error gives false.
        val linkStat = Os.lstat(this.path)
        val descriptor = Os.fstat(held.fileDescriptor)
        OsConstants.S_ISREG(linkStat.st_mode) && linkStat.st_dev == descriptor.st_dev && linkStat.st_ino == descriptor.st_ino
    }.getOrDefault(false)
