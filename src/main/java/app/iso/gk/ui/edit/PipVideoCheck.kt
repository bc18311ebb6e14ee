/*
 * Treats a URI as video if its MIME type starts with video/, or else its path before any query
 * ends in .mp4.
 */
package app.iso.gk.ui.edit

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PipVideoCheck(private val activity: PipCompositionActivity, private val uri: Uri) {
    suspend fun isVideo(): Boolean {
        return withContext(Dispatchers.IO) { activity.contentResolver.getType(uri)?.startsWith("video/") == true || uri.toString().substringBefore('?').endsWith(".mp4", ignoreCase = true) }
    }
}
