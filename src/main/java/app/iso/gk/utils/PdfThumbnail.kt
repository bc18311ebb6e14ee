/*
 * Pairs a PDF's URI with its modification time; both go into the thumbnail cache key.
 */
package app.iso.gk.utils

import android.net.Uri

data class PdfThumbnail(
    val uri: Uri,
    val modified: Long,
)
