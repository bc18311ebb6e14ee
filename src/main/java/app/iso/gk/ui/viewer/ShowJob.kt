/*
 * The single suspend function hands back results only by writing into the caller's shared Ref
 * holders and Compose state. Filtering is delegated to MusicAlbumSheet.applyFilter, and the only
 * failure the caller sees is a status message.
 */
package app.iso.gk.ui.viewer

import androidx.fragment.app.FragmentActivity
import app.iso.gk.model.Album
import app.iso.gk.utils.AlbumMetadataOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// Loads the music catalog and pinned keys off the main thread, groups tracks into albums and applies the filter.
internal object ShowJob {

    @Suppress("CognitiveComplexMethod")
    suspend fun loadAlbums(
        pinnedKeys: Ref.ObjectRef<Set<String>>,
        titles: Ref.ObjectRef<Map<Long, String>>,
        all: Ref.ObjectRef<List<Album>>,
        activity: FragmentActivity,
        shown: Ref.ObjectRef<List<Album>>,
        albumsByKey: Ref.ObjectRef<Map<String, Album>>,
        refreshAds: Ref.ObjectRef<() -> Unit>,
        query: androidx.compose.runtime.MutableState<String>,
        sort: androidx.compose.runtime.MutableIntState,
        status: androidx.compose.runtime.MutableState<String>,
    ) {
        try {
            // Both reads share one IO block, so a failure in either skips every assignment below.
            val (entries, pins) = withContext(Dispatchers.IO) {
                val entries = MusicCatalog.entries(activity)
                val pins = AlbumMetadataOwner.snapshot(activity.applicationContext).pins.toSet()
                entries to pins
            }
            pinnedKeys.element = pins
            titles.element = entries.associate { it.item.id to it.title }
            // Tracks are grouped by album name; for example, tracks 7 and 9 of album X give id 7
            // and key music:album:X.
            all.element = entries.groupBy { it.album }.map { (album, tracks) ->
                Album(album, tracks.first().item.id, tracks.map { it.item }, "music:album:$album")
            }
            MusicAlbumSheet.applyFilter(all, shown, albumsByKey, refreshAds, query, sort, status)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status.value = "Could not load albums. Check music access."
        }
    }
}
