package app.iso.gk.ui.viewer

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.NameSearch
import app.obvoto.shared.music.MusicQueueSort
import app.obvoto.shared.music.musicQueueOrder
import kotlin.jvm.internal.Ref

internal object MusicQueueUi {
    internal class Label {
        private var value by mutableStateOf("")

        var text: CharSequence
            get() = value
            set(text) {
                value = text.toString()
            }
    }

    internal class TransportAction(
        val icon: Int,
        val label: String,
        val action: () -> Unit
    ) {
        var enabled by mutableStateOf(true)
    }

    /** Refreshes the now-playing panel and the transport buttons from the current player. */
    private fun showUpdateNow(
        previous: TransportAction,
        next: TransportAction,
        nowKey: Ref.ObjectRef<String?>,
        now: SongState,
        currentTitle: ((MediaItem, MediaMetadata) -> String?)?,
        nowVisible: MutableState<Boolean>,
        c: Context,
        currentSettings: ((MediaItemObj) -> Unit)?
    ) {
        val player = ViewerMusicBridge.music
        val current = player?.currentMediaItem
        nowVisible.value = current != null
        previous.enabled = current != null
        // Previous only needs a current item, but next needs a following item in the player.
        next.enabled =
            player?.hasNextMediaItem() == true
        // Rebinding only runs when the media id differs from the last bound one, so repeated
        // refreshes for the same song skip the lookup and bind.
        if (current != null && nowKey.element != current.mediaId) {
            nowKey.element = current.mediaId
            val queued = MusicQueue.items.firstOrNull { it.uri.toString() == current.mediaId }
            // A song not in the queue is rebuilt from its media id, with a numeric last path
            // segment as id and 0 when there is none.
            val tagged = queued ?: MediaItemObj(
                id = Uri.parse(current.mediaId).lastPathSegment?.toLongOrNull() ?: 0L,
                uri = Uri.parse(current.mediaId),
                type = 2
            )
            now.name.text = tagged.name
            now.detail.text = current.mediaMetadata.artist ?: tagged.folderName.orEmpty()
            now.bind(
                tagged,
                {
                    val host = activity(c)
                    if (host is MusicPlayerActivity) host.openSongSettings(tagged) else
                        currentSettings?.invoke(tagged)
                },
                {
                    // Reads the player when clicked rather than using the one captured at bind
                    // time.
                    val music = ViewerMusicBridge.music
                    if (music != null) {
                        if (music.isPlaying) music.pause() else music.play()
                    }
                }
            )
        }
        if (current != null) {
            // current comes from player?.currentMediaItem, so player is non-null whenever current
            // is.
            val state = player!!.mediaMetadata
            // Title precedence: the caller's callback, then the player's non-blank title, then the
            // item's non-blank title, then its display title; otherwise the old text stays.
            now.name.text = currentTitle?.invoke(current, state)
                ?: state.title?.takeIf { it.isNotBlank() }
                    ?: current.mediaMetadata.title?.takeIf { it.isNotBlank() }
                    ?: current.mediaMetadata.displayTitle ?: now.name.text
            now.detail.text = current.mediaMetadata.artist ?: now.detail.text
        }
        now.updatePlayback()
    }

    internal abstract class Songs {
        var revision by mutableIntStateOf(0)
            private set

        abstract val count: Int

        fun changed() {
            // revision is Compose state, so bumping it lets readers recompose.
            revision++
        }

        abstract fun searchText(position: Int): String
        abstract fun titleAt(position: Int): String
        abstract fun keyAt(position: Int): String
        abstract fun durationAt(position: Int): Long
        abstract fun bind(state: SongState, position: Int)
        abstract fun move(from: Int, to: Int): Boolean
    }

    /** Rebuilds the visible rows from the sorted, filtered song positions with ad rows placed between them. */
    private fun showFilter(
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<List<Int>>,
        source: Songs,
        sort: Ref.IntRef,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
        updateCount: Boolean = true
    ) {
        // Rebuilding is skipped while a row is being moved, so the drag keeps its rows.
        if (moving.element) return
        positions.element = musicQueueOrder(
            0 until source.count, MusicQueueSort.entries[sort.element],
            { NameSearch.matches(source.searchText(it), query.value) },
            { source.titleAt(it) },
            { source.durationAt(it) }
        )
        adRows.rebuild(positions.element.size, ads.enabled, ads.omitted)
        val firstIds = mutableMapOf<String, Int>()
        // A negative source marks an ad row, keyed by slot with position -1; other rows index the
        // filtered positions.
        entries.value = adRows.rows.map { row ->
            if (row.source < 0)
                Entry(
                    "ad:${row.slot}",
                    -1,
                    row.slot
                )
            else
                songEntry(source, firstIds, positions.element[row.source])
        }
        // Records which source revision these rows were built from.
        renderedSourceRevision.element = source.revision
        revision.intValue += 1
        emptyVisible.value = positions.element.isEmpty()
        if (updateCount && count != null)
            // With a limit and an empty query, a count equal to the limit gets a plus; with limit
            // 500 and 500 songs this shows "500+". Otherwise it shows "N tracks".
            countText.value = if (countLimit != null && query.value.isBlank())
                "${positions.element.size}${if (positions.element.size == countLimit) "+" else ""}" else
                "${positions.element.size} tracks"
    }

    private fun showRefreshAds(dismissed: Ref.BooleanRef, refreshAds: Ref.ObjectRef<(() -> Unit)?>) {
        if (!dismissed.element) refreshAds.element?.invoke()
    }

    /** Filters again without touching the count text. */
    private fun showRefilter(
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<List<Int>>,
        source: Songs,
        sort: Ref.IntRef,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>
    ) {
        showFilter(
            moving, positions, source, sort, adRows, ads, renderedSourceRevision, count, countLimit,
            query, entries, revision, emptyVisible, countText, updateCount = false
        )
    }
}
