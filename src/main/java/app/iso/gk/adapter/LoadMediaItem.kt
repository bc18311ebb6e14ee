/*
 * Reads a file entry's media metadata while holding a metadataReaders permit, which limits how
 * many reads run at once.
 */
package app.iso.gk.adapter

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileBrowser

import java.io.File

import kotlinx.coroutines.sync.withPermit

internal suspend fun FilesAdapter.loadMediaItem(holder: FilesAdapter.Holder, entry: FileBrowser.Entry): MediaItemObj? {
    metadataReaders.withPermit {
        // Any failure returns null instead of being thrown.
        return runCatching {
            val context = holder.row.context.applicationContext
            FileBrowser.media(context, File(entry.path))
        }.getOrNull()
    }
}
