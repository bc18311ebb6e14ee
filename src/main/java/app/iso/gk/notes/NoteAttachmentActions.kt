/*
 * Opens a note attachment according to its kind. Folders start the folder browser for the active
 * gallery profile, and albums show a media picker. Other kinds are checked off the main thread,
 * and unreadable entries are dropped. The surviving queue is stored in App.mediaItems and
 * LibraryFragment.currentPosition before the player starts.
 */
package app.iso.gk.notes

import android.net.Uri
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.main.App
import app.iso.gk.ui.NoteFolderActivity
import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.showMessage
import android.content.Intent
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens note attachments: folders and albums in their browsers, media in the player once each item is checked to be readable. */
object NoteAttachmentActions {

    fun open(host: FragmentActivity, item: NoteAttachment, items: List<NoteAttachment> = listOf(item)) {
        when (item.kind) {
            "folder" -> { host.startActivity(Intent(host, NoteFolderActivity::class.java)
                .putExtra("profile", GalleryProfiles.active(host).id)
                .putExtra("notes.folder", item.path)); return }
            "album" -> {
                // Showing the dialog after state is saved would throw, and the tag lookup keeps
                // repeat taps from stacking pickers.
                if (!host.supportFragmentManager.isStateSaved && host.supportFragmentManager.findFragmentByTag("note-album-browse") == null)
                    EditorMediaPicker.forNotes(false, item.path).show(host.supportFragmentManager, "note-album-browse")
                return
            }
        }
        host.lifecycleScope.launch {
            // Any failure, including the tapped item being dropped, shows the message, but
            // cancellation is rethrown so the coroutine still stops.
            runCatching {
                val queue = withContext(Dispatchers.IO) {
                    // A candidate whose check throws becomes null and is left out of the queue.
                    items.filterNot { it.kind == "folder" || it.kind == "album" }.mapNotNull { candidate -> runCatching {
                        val source = Uri.parse(candidate.uri); val media = when (source.scheme) {
                            "file" -> { val file = File(requireNotNull(source.path)); require(file.isFile && file.canRead())
                                // A readable regular file is exposed as a FileProvider content URI
                                // under the "<package>.files" authority.
                                candidate.media().copy(uri = FileProvider.getUriForFile(host, "${host.packageName}.files", file))
                            }
                            else -> { val descriptor = host.contentResolver.openAssetFileDescriptor(source, "r") ?: error("Unavailable")
                                // The descriptor is opened only to prove the content is readable.
                                descriptor.close(); candidate.media()
                            }
                        }; candidate.id to media
                    }.getOrNull() }
                }
                // The index counts within the filtered queue: for items [a unreadable, b, c] with
                // c tapped, it is 1.
                val index = queue.indexOfFirst { it.first == item.id }; check(index >= 0)
                val selected = queue[index]; App.mediaItems = queue.map { it.second }
                LibraryFragment.currentPosition = index
                host.startActivity(Intent(host, VideoPlayerActivity::class.java).setDataAndType(selected.second.uri, selected.second.mimeType)
                    .putExtra("MediaKey", selected.second))
            }.onFailure { if (it is CancellationException) throw it; host.showMessage("This attachment is unavailable. The original may have moved or its access may have changed.") }
        }
    }
}
