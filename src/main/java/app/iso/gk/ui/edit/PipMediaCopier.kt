/*
 * Copies the media behind a URI to a temporary file on the IO dispatcher, returning FileUtil's
 * path or null.
 */
package app.iso.gk.ui.edit

import android.net.Uri

import app.iso.gk.utils.FileUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PipMediaCopier(private val uri: Uri, private val activity: PipCompositionActivity, private val video: Boolean) {
    suspend fun copy(): String? {
        // Video gets an mp4 extension and anything else png.
        return withContext(Dispatchers.IO) { FileUtil.copyUriToTempFile(uri, activity, if (video) "mp4" else "png") }
    }
}
