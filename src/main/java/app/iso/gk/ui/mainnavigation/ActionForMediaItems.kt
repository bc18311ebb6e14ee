/*
 * Calls FileBrowser.media on every stored file in turn, so the result matches the file list in
 * order and length.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileBrowser
import java.io.File

class ActionForMediaItems(
    private val files: List<File>,
    private val context: Context,
) {
    operator fun invoke(): List<MediaItemObj> {
        return files.map { file ->
            FileBrowser.media(context, file)
        }
    }
}
