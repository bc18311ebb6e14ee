/*
 * Turns selected paths into media items by walking folders breadth-first on the IO dispatcher,
 * checking each entry against the storage roots. It stops with IllegalArgumentException on too
 * many visits, an unlistable folder, an unavailable entry or too many files.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object SelectionMediaFiles {
    const val MAX_FILES = 100

    // Upper bound on files and folders walked for one selection
    private const val MAX_VISITS = 2_000

    suspend fun files(context: Context, paths: List<String>, maxFiles: Int = MAX_FILES): List<MediaItemObj> {
        return withContext(Dispatchers.IO) {
            val roots = FileBrowser.roots(context).map { it.path }
            // The FIFO queue makes the walk breadth-first.
            val pending = ArrayDeque<File>()
            var visits = 0
            pending.addAll(FileBrowser.selected(paths, roots))
            val result = mutableListOf<MediaItemObj>()
            while (pending.isNotEmpty()) {
                // Lets cancellation stop a long walk between entries.
                coroutineContext.ensureActive()
                visits += 1
                // Each dequeued entry counts as one visit, so the 2,001st throws.
                require(visits <= MAX_VISITS) { "Select a smaller folder to send" }
                val file = FileBrowser.checked(pending.removeFirst().path, roots, true)
                if (file.isDirectory) {
                    val children = file.listFiles() ?: throw IllegalArgumentException("Folder access is unavailable")
                    // With 20 entries pending, a folder of 1,990 children is refused before they
                    // are queued.
                    require(pending.size + children.size <= MAX_VISITS) { "Select a smaller folder to send" }
                    pending.addAll(children)
                } else if (file.isFile && file.canRead()) {
                    // With maxFiles 100, the 101st file throws instead of being dropped.
                    if (result.size >= maxFiles) {
                        throw IllegalArgumentException(context.getString(R.string.selected_media_limit, maxFiles))
                    }
                    result.add(FileBrowser.media(context, file))
                } else {
                    throw IllegalArgumentException("A selected file is no longer available")
                }
            }
            result
        }
    }
}
