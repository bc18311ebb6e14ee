/*
 * Builds the list of pinned items that are neither images nor videos. Each location from PinStore
 * is checked on disk and read as media. The item is then rebuilt with the pinned URI and a
 * matching id.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.PinStore
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class NonVisualPinsLoader(
    private val appContext: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<MediaItemObj> = PinStore
        .mediaLocations(appContext)
        .mapNotNull { (locationKey, path) ->
            val file = File(path)
            // Missing paths, directories and unreadable files are dropped instead of causing a
            // failure.
            if (!file.isFile || !file.canRead()) return@mapNotNull null
            val media = FileBrowser.rawMedia(file)
            if (media.isImage || media.isVideo) return@mapNotNull null
            val uri = Uri.parse(locationKey)
            // For a MediaStore URI whose last segment is 42, the id becomes 42. A non-numeric
            // segment, or any other authority, keeps the id taken from the file.
            val id =
                if (uri.authority == MediaStore.AUTHORITY) {
                    uri.lastPathSegment?.toLongOrNull() ?: media.id
                } else {
                    media.id
                }
            media.copy(id = id, uri = uri)
        }
}
