/*
 * Builds the viewer queue for a clicked file-browser entry. paths picks the file rows, and resolve
 * turns each one into a MediaItemObj with a FileProvider content URI. It returns them together
 * with the clicked item's position.
 */
package app.iso.gk.utils

import android.content.Context
import androidx.core.content.FileProvider
import app.iso.gk.model.MediaItemObj
import java.io.File

object FilesViewerQueue {
  data class Snapshot(val items: List<MediaItemObj>, val position: Int)

  fun paths(rows: List<FileBrowser.Entry>, clicked: FileBrowser.Entry): List<FileBrowser.Entry> =
    (rows.filter { !it.directory && !it.storage } + clicked).distinctBy { it.path }

  fun resolve(context: Context, rows: List<FileBrowser.Entry>, clicked: FileBrowser.Entry, indexed: List<MediaItemObj>, selected: MediaItemObj? = null): Snapshot {
    val ordered = paths(rows, clicked)
    val wanted = ordered.mapTo(HashSet()) { it.path }
    val items = indexed.associateBy { File(it.folderPath.orEmpty(), it.nameRaw ?: it.name).path }
      .filterKeys { it in wanted }.toMutableMap().apply { put(clicked.path, selected ?: FileBrowser.media(context, File(clicked.path))) }
    return Snapshot(ordered.map { entry ->
      (items[entry.path] ?: FileBrowser.rawMedia(File(entry.path))).copy(uri = FileProvider.getUriForFile(context, "${context.packageName}.files", File(entry.path)))
    }, ordered.indexOfFirst { it.path == clicked.path })
  }
}
