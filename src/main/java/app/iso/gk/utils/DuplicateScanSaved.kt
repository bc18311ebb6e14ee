/*
 * Records a finished save as a completion summary, named from the provider's display name, else
 * the URI's last segment, else an empty name when the URI is null.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

internal suspend fun saveDuplicateScanCompletion(uri: Uri?, app: Context, title: String) {
    val name = uri?.let { uri ->
        runCatching {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
    } ?: uri?.lastPathSegment ?: ""
    // File URIs give their path directly, other schemes query the MediaStore DATA column, and any
    // failure yields null.
    val path = uri?.let { uri ->
        if (uri.scheme == "file") uri.path else runCatching {
            app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
    }
    // A View action that opens the containing folder is offered only for absolute paths.
    val action = path?.takeIf { it.startsWith("/") }?.let { local -> {
        TransferLocation.open(app, File(local).parent.orEmpty(), File(local).name)
    } }
    // Enqueueing happens on the completion handler's thread.
    DuplicateScanCompletion.handler.post {
        DuplicateScanCompletion.enqueue(
            DuplicateScanCompletion.Summary(
                DuplicateScanCompletion.completionIds.getAndDecrement(), name, 0, 0, title, name,
                uri, false, if (action != null) "View" else null, action,
            )
        )
    }
}
