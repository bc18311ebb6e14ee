package app.iso.gk.ui

import android.net.Uri
import android.os.Bundle
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NoteAttachmentActions
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Attaches either one folder from path or the files read from uris, then refreshes the editor.
 */
internal class AttachFilesAction(private val path: String?, private val bundle: Bundle, private val uris: List<Uri>, private val activity: NoteEditorActivity, private val target: String?) {
    suspend fun run() {
  // Offload file reads to IO so the main thread stays free.
  val attachments = runCatching {
    // A non-null path wins over the URIs: it becomes one folder attachment named by albumName,
    // else the folder's last path segment.
    path?.let { source ->
        listOf(NoteAttachment.folder(source, bundle.getString("albumName") ?: File(source).name, true))
    } ?: withContext(Dispatchers.IO) { readUris(uris, activity) }
  }.getOrElse {
    // CancellationException must never be swallowed: rethrow it so structured
    // concurrency can cancel the coroutine properly.
    if (it is CancellationException) throw it
    activity.status.setText("Could not read the selected files"); return
  }

  // Browse mode opens only the first attachment and attaches nothing; an empty list does nothing.
  if (bundle.getBoolean("browse")) { attachments.firstOrNull()?.let { NoteAttachmentActions.open(activity, it) }; return }

  // A failed attach is reported instead of crashing the editor.
  runCatching { activity.repo.attach(activity.profileId, target ?: activity.noteId, attachments) }
    .onSuccess {
        activity.refreshAttachments()
        activity.checklist?.refresh()
    }
    .onFailure { activity.status.setText("Could not attach the selected files") }
    }
}
