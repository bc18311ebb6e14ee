/*
 * Builds the view intent for a media item. PDFs go to the PDF viewer and other items to the
 * generic file viewer, and file-scheme URIs are exposed through FileProvider.
 */
package app.iso.gk.ui.viewer

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.iso.gk.model.MediaItemObj
import java.io.File

internal object DocumentViewerIntents {
    fun isDocument(item: MediaItemObj): Boolean =
        !item.isImage && !item.isVideo && !item.isAudio

    fun create(context: Context, item: MediaItemObj): Intent {
        // Only file-scheme URIs are rewritten under the package's ".files" authority; other URIs,
        // and a null URI, pass through unchanged.
        val dataUri = item.uri?.takeIf { it.scheme == ContentResolver.SCHEME_FILE }?.let {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                File(requireNotNull(item.uri?.path)),
            )
        } ?: item.uri
        val viewer = if (item.isPdf) PdfViewerActivity::class.java else FileViewerActivity::class.java
        return Intent(context, viewer)
            .setAction(Intent.ACTION_VIEW)
            .setDataAndType(dataUri, item.mimeType ?: "application/octet-stream")
            .putExtra("MediaKey", item.copy(uri = dataUri))
    }
}
