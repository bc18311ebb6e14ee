/*
 * Fills in track titles for queue items in groups of eight, reading tags off the main thread and
 * refreshing the screen after each group, so titles appear step by step. Results go into
 * knownTitles keyed by mediaId, and an empty string means no title was found.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import androidx.media3.common.MediaItem
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MusicTags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Резолвит заголовки треков пачками по 8 на фоновом потоке и обновляет
 * экран после каждой пачки.
 */
 internal suspend fun MusicPlayerActivity.loadQueueTitlesInBatches(candidates: List<MediaItem>, queue: List<MediaItemObj>) {
        // Index by URI string so items already in the queue read cached tags instead of a fresh
        // read.
        val indexed = withContext(Dispatchers.Default) { queue.associateBy { it.uri.toString() } }
        for (batch in candidates.chunked(8)) {
            val titles = withContext(Dispatchers.IO) {
                batch.map { item ->
                    ensureActive()
                    val uri = item.localConfiguration?.uri ?: Uri.parse(item.mediaId)
                    // Only content and file URIs are read; other schemes get an empty title.
                    val title = if (uri.scheme in listOf("content", "file")) {
                        runCatching {
                            val obj = indexed[uri.toString()]
                            val tags = if (obj == null) MusicTags.read(applicationContext, uri) else MusicTags.cached(applicationContext, obj)
                            tags["title"]
                        }.getOrNull()
                    } else null
                    item.mediaId to title.orEmpty()
                }
            }
            for ((id, title) in titles) knownTitles[id] = title
            controller?.let { c -> c.currentMediaItem?.let { setSongTitle(trackTitle(it, c.mediaMetadata)) } }
            updateQueueLabel()
            queueSongs.changed()
        }
    }
