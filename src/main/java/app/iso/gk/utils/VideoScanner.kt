package app.iso.gk.utils

import android.app.Application
import app.iso.gk.model.MediaItemObj
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Prepares the media of a queued item scan. */
object VideoScanner {
    /**
     * Keeps each item once and drops files that are no longer on storage; items known only by a
     * content URI stay.
     */
    suspend fun filterVideos(app: Application, items: List<MediaItemObj>): List<MediaItemObj> =
        withContext(Dispatchers.IO) {
            items.distinctBy { it.uri?.toString() ?: "${it.folderPath}/${it.nameRaw ?: it.name}" }.filter { item ->
                ensureActive()
                val folder = item.folderPath?.takeIf { it.startsWith("/") } ?: return@filter true
                File(folder, item.nameRaw ?: item.name).exists()
            }
        }
}
