/*
 * Copies the media whose URI string sits in a shared reference to a temporary file on the IO
 * dispatcher, throwing rather than returning null.
 */
package app.iso.gk.ui.edit

import android.net.Uri

import app.iso.gk.utils.FileUtil

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PipRequiredMediaCopier(private val path: Ref.ObjectRef<String>, private val activity: PipCompositionActivity, private val video: Boolean) {
    suspend fun copy(): String {
        return withContext(Dispatchers.IO) {
            // The double-bang throws if the reference is still unset.
            val uri = Uri.parse(path.element!!)
            requireNotNull(FileUtil.copyUriToTempFile(uri, activity, if (video) "mp4" else "png"))
        }
    }
}
