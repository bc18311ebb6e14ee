package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.utils.FileBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Turns the chosen paths into note attachments on the IO dispatcher. Directories become
// folder attachments, other files media attachments; a file that cannot be resolved fails.
internal suspend fun collectAttachments(chosen: List<String>, context: Context): List<NoteAttachment> {
    // File and media lookups block, so the whole mapping runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        val roots = FileBrowser.roots(context).map { it.path }
        // One unresolvable file throws and aborts the whole list, so no partial attachment list is
        // returned.
        FileBrowser.selected(chosen, roots).map { file ->
            if (file.isDirectory) NoteAttachment.folder(file.path)
            else NoteAttachment.media(FileBrowser.media(context, file))
                ?: error("File unavailable")
        }
    }
}
