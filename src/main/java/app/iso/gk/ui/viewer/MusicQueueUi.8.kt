package app.iso.gk.ui.viewer

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleObserver
import app.obvoto.shared.controls.MusicSearch
import kotlin.jvm.internal.Ref

internal object MusicQueueUi {

    /** The songs the sheet shows, addressed by position. */
    internal abstract class Songs {
        abstract val count: Int
        abstract fun titleAt(position: Int): String
        abstract fun searchText(position: Int): String
        abstract fun durationAt(position: Int): Long
        /** Stable across reordering. */
        abstract fun keyAt(position: Int): String
        /** Fill [state]'s fields for [position]. */
        abstract fun bind(state: SongState, position: Int)
        /** false leaves the source untouched. */
        abstract fun move(from: Int, to: Int): Boolean

        /** Incremented by [changed]. */
        var revision by mutableIntStateOf(0)
            private set

        /**
         * revision is snapshot state, so readers of it recompose on each call.
         */
        fun changed() { revision++ }
    }

    /** One button for the transport controls. */
    internal class TransportAction(val icon: Int, val label: String, val action: () -> Unit) {
        var enabled by mutableStateOf(true)
    }

    /** One row of the list. Rows with a negative [sourceIndex] are not songs. */
    private data class Entry(val key: String, val sourceIndex: Int, val adSlot: Int = -1)

    /** Text held in snapshot state, so readers recompose when it changes. */
    internal class Label {
        private var value by mutableStateOf("")
        /**
         * Stores toString(), so a mutable CharSequence changed later does not change this text.
         */
        var text: CharSequence
            get() = value
            set(text) { this.value = text.toString() }
    }

    @Composable private fun SearchField(
        keyboard: SoftwareKeyboardController?,
        focus: FocusManager,
        query: MutableState<String>,
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<Pair<String, Int>?>,
        source: Songs,
        sort: Ref.IntRef,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
        focused: MutableState<Boolean>,
    ) {
        // Every query change rebuilds the rows with the new text.
        MusicSearch(query.value, {
            query.value = it
            showFilter(moving, positions, source, sort, adRows, ads, renderedSourceRevision,
                count, countLimit, query, entries, revision, emptyVisible, countText)
        }, remember(keyboard, focus) { { keyboard?.hide(); focus.clearFocus() } },
            { Text(stringResource(android.R.string.search_go)) },
            { Icon(Icons.Filled.Search, contentDescription = null) },
            Modifier.onFocusChanged(remember { { f: FocusState -> focused.value = f.hasFocus } }))
    }

    @Composable private fun SongListContent(
        context: Context,
        source: Songs,
        mounted: LinkedHashMap<String, SongState>,
        ads: GridNativeAds,
        sort: Ref.IntRef,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        query: MutableState<String>,
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<Pair<String, Int>?>,
        adRows: SongSheetAdRows,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
    ) {
        // The flag is true only while the list is neither searched nor sorted.
        SongList(context, source, entries.value, revision.intValue, mounted, ads,
            query.value.isBlank() && sort.element == 0) { keys ->
            reorderByKeys(moving, entries, source, positions, sort, adRows, ads,
                renderedSourceRevision, count, countLimit, query, revision, emptyVisible, countText, keys)
        }
    }

    /**
     * Applies a drag result to the source one move at a time, then rebuilds the rows from the
     * source. Keys missing from the current rows are skipped.
     */
    private fun reorderByKeys(
        moving: Ref.BooleanRef,
        entries: MutableState<List<Entry>>,
        source: Songs,
        positions: Ref.ObjectRef<Pair<String, Int>?>,
        sort: Ref.IntRef,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
        keys: List<String>,
    ) {
        // Only keys with the "song:" prefix count, so non-song rows in the dragged list take no
        // target position.
        val desired = keys.filter { it.startsWith("song:") }
        // Song rows only, in displayed order. Their index is the position passed to source.move.
        val current = entries.value.filter { it.sourceIndex >= 0 }.map { it.key }.toMutableList()
        // Stays set for the whole batch of moves and is cleared in finally, even if a move throws.
        moving.element = true
        // The move is mirrored in current only when source.move accepts it, so current keeps
        // matching the source's order and later indexOf results stay valid. Example: current [a,
        // b, c] and desired [c, a, b] give move(2, 0) and current [c, a, b]. Then a and b are
        // already in place, so nothing else moves.
        try { desired.forEachIndexed { to, key ->
            val from = current.indexOf(key); if (from >= 0 && from != to && source.move(from, to)) current.add(to, current.removeAt(from))
        } } finally {
            moving.element = false
            // Runs after the flag is cleared and even when a move fails, so the rows are rebuilt
            // from whatever the source now holds.
            showFilter(moving, positions, source, sort, adRows, ads, renderedSourceRevision,
                count, countLimit, query, entries, revision, emptyVisible, countText)
        }
    }

    private fun onSheetDismissed(
        dismissed: Ref.BooleanRef,
        owner: FragmentActivity,
        lifecycleObserver: LifecycleObserver,
        refreshAds: Ref.ObjectRef<(() -> Unit)?>,
        ads: GridNativeAds,
        now: SongState,
        handler: Handler,
        tick: Runnable,
        host: ComposeView,
        onDismiss: () -> Unit,
        @Suppress("UNUSED_PARAMETER") dialog: DialogInterface,
    ) {
        // Set first, before any teardown below runs.
        dismissed.element = true
        owner.lifecycle.removeObserver(lifecycleObserver)
        // Cleared before ads.close(), so this reference no longer leads to a refresh of closed
        // ads.
        refreshAds.element = null
        ads.close()
        now.clearArtwork()
        handler.removeCallbacks(tick)
        host.disposeComposition()
        // Runs last, after the composition is disposed and the tick callback is removed.
        onDismiss()
    }

}
