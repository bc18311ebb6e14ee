/*
 * Builds note attachments for the fragment's selection, resolving the selected keys against
 * browser roots on the IO dispatcher and making one attachment per resolved entry.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.notes.NoteAttachment
import app.iso.gk.utils.FileBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DrawerAttachments(
    private val fragment: FilesFragment,
) {
    suspend operator fun invoke(): List<NoteAttachment> {
        // The keys and the application context are read before the switch to the IO dispatcher.
        val selected = fragment.selection.keys.toList()
        val context = fragment.requireContext().applicationContext

        // Каталоги прикладываются как папки, остальные файлы — как медиа.
        return withContext(Dispatchers.IO) {
            val roots = FileBrowser.roots(context).map { it.path }
            val entries = FileBrowser.selected(selected, roots)
            entries.map { entry ->
                if (entry.isDirectory) {
                    NoteAttachment.folder(entry.path)
                } else {
                    // If the media attachment is null, checkNotNull throws IllegalStateException
                    // and no list is returned.
                    checkNotNull(NoteAttachment.media(FileBrowser.media(context, entry))) {
                        "File unavailable"
                    }
                }
            }
        }
    }
}
