/*
 * Converts each stored file to a media item via FileBrowser.media, keeping input order; an empty
 * list yields an empty list.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileBrowser
import java.io.File

class ActionForItems(
    private val files: List<File>,
    private val context: Context,
) {
    operator fun invoke(): List<MediaItemObj> {
        return files.map { file ->
            FileBrowser.media(context, file)
        }
    }
}
