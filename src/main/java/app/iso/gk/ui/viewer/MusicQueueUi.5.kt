package app.iso.gk.ui.viewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal object MusicQueueUi {

    /** Row source for the up-next list. */
    abstract class Songs {
        var revision by mutableIntStateOf(0)
            private set

        abstract val count: Int
        abstract fun keyAt(position: Int): String
        abstract fun titleAt(position: Int): String
        abstract fun searchText(position: Int): String
        abstract fun durationAt(position: Int): Long
        abstract fun bind(state: SongState, position: Int)
        abstract fun move(from: Int, to: Int): Boolean
        fun changed() {
            revision++
        }
    }

    class TransportAction(val icon: Int, val label: String, val action: () -> Unit) {
        var enabled: Boolean by mutableStateOf(true)
    }

    /** Song states of the rows the list currently has mounted. */
    internal class VisibleSongs(val rows: () -> List<SongState>)

    @Composable
    fun UpcomingTracks(
        c: Context,
        source: Songs,
        mounted: MutableMap<String, SongState>
    ) {
        /**
         * Reading revision here ties the entry rebuild to source.changed().
         */
        val revision = source.revision
        val entries = remember(source, revision) {
            // Fresh per rebuild, so numbering restarts at zero and follows current row order.
            val occurrences = LinkedHashMap<String, Int>()
            (0 until source.count).map { songEntry(source, occurrences, it) }
        }
        SongList(c, source, entries, revision, mounted)
    }

    // Repeated keys get an occurrence number so duplicate songs stay distinct rows.
    private fun songEntry(source: Songs, occurrences: MutableMap<String, Int>, index: Int): Entry {
        // For keys a, b, a this yields "song:a:0", "song:b:0", "song:a:1".
        val id = source.keyAt(index)
        val occurrence = occurrences.getOrDefault(id, 0)
        occurrences[id] = occurrence + 1
        return Entry("song:$id:$occurrence", index)
    }

fun show(
        c: Context,
        title: String,
        source: Songs,
        emptyText: String,
        count: Int? = null,
        countLimit: Int? = null,
        adPlacement: AdPlacement = AdPlacement.MUSIC_UP_NEXT,
        currentSettings: ((MediaItemObj) -> Unit)? = null,
        currentTitle: ((MediaItem, MediaMetadata) -> String)? = null,
        onDismiss: () -> Unit
    ): Sheet {
        val dialog = BottomSheetDialog(c)
        // Throws before the dialog gets content or any observer is registered.
        val owner = requireNotNull(activity(c)) { "Music sheets require an activity" }
        // Appends "+" when the count reached the limit, e.g. count 50 with countLimit 50 shows
        // "50+"; a null count leaves no text.
        var countText by mutableStateOf(count?.let { "$it${if (it == countLimit) "+" else ""}" })
        var nowVisible by mutableStateOf(false)
        var emptyVisible by mutableStateOf(source.count == 0)
        val now = SongState(c)
        val previousTap = Ref.LongRef()
        val previousTarget = Ref.ObjectRef<String>()
        // Restarts the song; a second tap on the same track within the double-tap timeout goes back a track.
        val previous = TransportAction(R.drawable.ic_music_previous, "Restart song; double tap for previous track") {
            // With no player the tap does nothing and leaves any pending tap state as it was.
            val p = ViewerMusicBridge.music ?: return@TransportAction
            val index = p.currentMediaItemIndex
            val id = p.currentMediaItem?.mediaId
            // The target pairs queue index with media id, so the same song at another queue
            // position counts as a different track.
            val track = "$index:$id"
            val now = SystemClock.uptimeMillis()
            // A zero time means no tap is pending, so the first tap after opening or after a skip
            // always restarts.
            if (previousTap.element != 0L && previousTarget.element == track &&
                now - previousTap.element <= ViewConfiguration.getDoubleTapTimeout()
            ) {
                // Clearing both fields makes a third quick tap restart the song again rather than
                // skip back a second track.
                previousTap.element = 0L
                previousTarget.element = null
                p.seekToPreviousMediaItem()
            } else {
                previousTap.element = now
                previousTarget.element = track
                p.seekTo(0L)
            }
        }
        val next = TransportAction(R.drawable.ic_music_next, "Next song") {
            // Skipping forward cancels any pending restart tap, so a following previous tap
            // restarts the new song.
            previousTap.element = 0L
            previousTarget.element = null
            ViewerMusicBridge.music?.seekToNextMediaItem()
        }
        now.layout.previous = previous
        now.layout.next = next
        val nowKey = Ref.ObjectRef<String>()
        updateNow(
            previous, next, nowKey, now, currentTitle, { nowVisible = it }, c, currentSettings
        )
        var query by mutableStateOf("")
        val sort = Ref.IntRef()
        var sorting by mutableStateOf(false)
        val moving = Ref.BooleanRef()

        val basePositions = Ref.ObjectRef<List<Int>>()
        // Rows start in source order, 0 until count.
        basePositions.element = (0 until source.count).toList()
        val sheetDismissed = Ref.BooleanRef()
        val refreshAds = Ref.ObjectRef<() -> Unit>()
        // This callback can fire before refreshAds is assigned below; the null-safe invoke makes
        // such early calls a no-op, and none run once sheetDismissed is set.
        val gridAds = GridNativeAds(c, adPlacement) { if (!sheetDismissed.element) refreshAds.element?.invoke() }
        val gridAdRows = SongSheetAdRows()
        gridAdRows.rebuild(basePositions.element.size, gridAds.enabled, gridAds.omitted)

        var searchEntries by mutableStateOf<List<Entry>>(emptyList())
        var revision by mutableIntStateOf(0)
        val mounted = LinkedHashMap<String, SongState>()
        val lastSourceRevision = Ref.IntRef()
        // Records the source revision these rows were built from.
        lastSourceRevision.element = source.revision
        refreshAds.element = {
            refreshRows(
                moving,
                basePositions,
                source,
                sort,
                gridAdRows,
                gridAds,
                lastSourceRevision,
                count,
                countLimit,
                query,
                { emptyVisible }, { emptyVisible = it },
                { searchEntries }, { searchEntries = it },
                { revision }, { revision = it },
                { countText }, { countText = it }
            )
        }
        filter(
            moving, basePositions, source, sort, gridAdRows, gridAds, lastSourceRevision,
            count, countLimit, query,
            { emptyVisible }, { emptyVisible = it },
            { searchEntries }, { searchEntries = it },
            { revision }, { revision = it },
            { countText }, { countText = it },
            false
        )

        val mainHandler = Handler(Looper.getMainLooper())
        val tick = SheetTick(sheetDismissed, owner, dialog, mounted, mainHandler, previous, next, nowKey, now, currentTitle, { nowVisible = it }, c, currentSettings)
        val composeView = ComposeView(c).apply {
            // Lists only rows whose state is mounted, in current search order; unmounted rows are
            // skipped.
            setTag(VisibleSongs { searchEntries.mapNotNull { mounted[it.key] } })
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                SharedActivityTheme(owner) {
                    SheetContent(
                        source,
                        dialog,
                        { sorting }, { sorting = it },
                        sort,
                        emptyText,
                        c,
                        title,
                        lastSourceRevision,
                        moving,
                        basePositions,
                        gridAdRows,
                        gridAds,
                        count,
                        countLimit,
                        { query }, { query = it },
                        { emptyVisible }, { emptyVisible = it },
                        { searchEntries }, { searchEntries = it },
                        { revision }, { revision = it },
                        { countText }, { countText = it },
                        { nowVisible },
                        now,
                        owner,
                        mounted
                    )
                }
            }
        }
        val lifecycleObserver = SheetLifecycleObserver(dialog)
        // The observer is handed to the dismiss handler together with the owner.
        owner.lifecycle.addObserver(lifecycleObserver)
        dialog.setContentView(composeView)
        dialog.setOnDismissListener {
            onSheetDismissed(
                sheetDismissed,
                owner,
                lifecycleObserver,
                refreshAds,
                gridAds,
                now,
                mainHandler,
                tick,
                composeView,
                onDismiss,
                it
            )
        }
        dialog.show()
        // Posted after show(), so the first tick runs on a later main-loop pass with the dialog
        // already showing.
        mainHandler.post(tick)
        // Open the sheet fully expanded.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return Sheet(dialog)
    }

}
