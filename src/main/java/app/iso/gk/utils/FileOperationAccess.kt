/*
 * Decides which storage permissions a move, copy or similar operation still lacks. If any are
 * missing, it wraps a launch of FileOperationAccessActivity in a PendingIntent. The intent carries
 * the missing runtime permissions, whether All files access is needed, and an optional follow-up
 * sender. request returns null when nothing is missing, so callers can run the operation at once.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract

import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.FileOperationAccessActivity

import java.util.concurrent.atomic.AtomicInteger

/** Builds the permission request used by file operations. */
object FileOperationAccess {
    private val requestIds = AtomicInteger()

    /**
     * True when Android 11+ needs All Files Access to write a platform path that is outside primary
     * storage and not covered by a persisted storage tree grant.
     */
    fun needsAllFiles(context: Context, paths: List<String>): Boolean {
        // Before Android 11, or once All files access is held, no path needs it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || hasAllFilesAccess()) {
            return false
        }
        val root = Environment.getExternalStorageDirectory().absolutePath
        // A path counts only if it is under /storage/ or /mnt/media_rw/ and outside primary
        // storage (so /storage/emulated/0/DCIM never counts). It must also have no persisted
        // externalstorage tree grant with both read and write that contains it.
        return paths.any { path ->
            val totalStorage = path.startsWith("/storage/") || path.startsWith("/mnt/media_rw/")
            totalStorage && path != root && !path.startsWith("$root/") &&
                context.contentResolver.persistedUriPermissions.none { permission ->
                    permission.isReadPermission && permission.isWritePermission &&
                        permission.uri.authority == "com.android.externalstorage.documents" &&
                        runCatching {
                            val documentId = MovePaths.documentId(root, path)
                            documentId != null && MovePaths.relativeToTree(
                                DocumentsContract.getTreeDocumentId(permission.uri),
                                documentId
                            ) != null
                        }.getOrDefault(false)
                }
        }
    }

    /**
     * Creates a sender only when required permissions are missing.
     */
    fun request(
        context: Context,
        items: List<MediaItemObj>,
        extraPaths: List<String> = emptyList(),
        followUp: IntentSender? = null,
        requireAllFiles: Boolean = false,
        operation: String = "moving or copying"
    ): IntentSender? {
        // All files access is needed if the caller demands it and it isn't held, or if any item
        // folder path or extra path needs it.
        val allFiles = (requireAllFiles && !hasAllFilesAccess()) ||
            needsAllFiles(context, items.mapNotNull { it.folderPath } + extraPaths)
        // From Android 11 on, WRITE_EXTERNAL_STORAGE is never listed as missing. Other permissions
        // are listed only if not granted.
        val missing = storagePermissions.filterNot {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && it == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                return@filterNot true
            }
            isGranted(it, context)
        }
        if (!allFiles && missing.isEmpty()) return null
        // explainAllFiles carries the caller's requireAllFiles flag, not the computed allFiles.
        val intent = Intent(context, FileOperationAccessActivity::class.java)
            .putExtra("allFiles", allFiles)
            .putExtra("permissions", missing.toTypedArray())
            .putExtra("followUp", followUp)
            .putExtra("explainAllFiles", requireAllFiles)
            .putExtra("accessOperation", operation)
        // A fresh request code per call keeps each request a distinct PendingIntent.
        return PendingIntent.getActivity(
            context,
            requestIds.incrementAndGet(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ).intentSender
    }
}
