/*
 * Starts NoteFolderActivity in a new task for a folder, optionally focusing a file given relative
 * to it. Both paths are canonicalized, and the file is kept only if it resolves strictly inside
 * the folder; in that case its parent directory is the one opened.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import app.iso.gk.ui.NoteFolderActivity
import java.io.File

/** Opens a folder in NoteFolderActivity, focusing an optional file that lies inside it. */
object TransferLocation {
    fun open(context: Context, folder: String, file: String = "") {
        if (folder.isBlank()) return
        val root = File(folder).canonicalFile
        val imported = file.takeIf { it.isNotBlank() }
            ?.let { File(root, it).canonicalFile }
            ?.takeIf { it.path.startsWith(root.path + File.separator) }
        val opened = imported?.parentFile ?: root
        context.startActivity(Intent(context, NoteFolderActivity::class.java)
            .putExtra("profile", GalleryProfiles.active(context).id)
            .putExtra("notes.folder", opened.path)
            .putExtra("files.focus", imported?.path)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
