package app.iso.gk.ui.viewer

import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.fragment.app.FragmentActivity
import app.iso.gk.ui.SharedDialogSearchBack
import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.MusicSortButton
import app.obvoto.shared.screens.MusicNowPlayingContent
import app.obvoto.shared.screens.MusicQueueContent
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

object MusicQueueUi {
    /**
     * Caps the sheet at 95% of the screen height, so an 800dp screen gives at most 760dp.
     */
    private const val SHEET_HEIGHT_FRACTION = 0.95f

    /**
     * Subclasses call changed() after their data changes, so an open sheet rebuilds its list.
     */
    abstract class Songs {
        /**
         * Only changed() can bump this, so every source change raises it by exactly one.
         */
        var revision by mutableIntStateOf(0)
            private set

        /**
         * Because revision is snapshot state, composables that read it recompose, and the
         * LaunchedEffect keyed on it relaunches.
         */
        fun changed() { revision += 1 }

        abstract fun getCount(): Int
        abstract fun keyAt(position: Int): String
        abstract fun titleAt(position: Int): String
        abstract fun durationAt(position: Int): Long
        abstract fun searchText(position: Int): String
        abstract fun move(from: Int, to: Int): Boolean
        abstract fun bind(state: SongState, position: Int)
    }

    // Sheet content: header, now-playing section, search field, sort button and the song list.
    @Composable
    private fun showSheetBody(
        source: Songs,
        dialog: BottomSheetDialog,
        sorting: MutableState<Boolean>,
        sort: Ref.IntRef,
        emptyText: String,
        c: Context,
        title: String,
        renderedSourceRevision: Ref.IntRef,
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<LongArray?>,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        entries: MutableState<List<Int>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String?>,
        nowVisible: MutableState<Boolean>,
        now: SongState,
        owner: FragmentActivity,
        mounted: LinkedHashMap<String, SongState>,
    ) {
        // Reading revision here subscribes the sheet to source changes.
        val sourceRevision = source.revision
        // Reruns each time the revision changes. The check below skips the rebuild when the list
        // already reflects this revision.
        LaunchedEffect(sourceRevision) {
            // Rebuild the list when the source changed since it was last rendered.
            if (renderedSourceRevision.element != sourceRevision) {
                filter(moving, positions, source, sort, adRows, ads, renderedSourceRevision, count, countLimit,
                    query, entries, revision, emptyVisible, countText)
            }
        }
        val keyboard = LocalSoftwareKeyboardController.current
        val focus = LocalFocusManager.current
        val focused = remember { mutableStateOf(false) }
        // Handling is on while a query is typed or the field has focus. A back press then clears
        // the query and rebuilds the list.
        SharedDialogSearchBack(dialog, query.value.isNotEmpty() || focused.value) {
            query.value = ""
            filter(moving, positions, source, sort, adRows, ads, renderedSourceRevision, count, countLimit,
                query, entries, revision, emptyVisible, countText)
        }
        if (sorting.value) {
            ChoiceDialog(
                "Sort songs",
                listOf("Original order", "Title A\u2013Z", "Title Z\u2013A", "Duration"),
                {
                    // The choice is stored before filter runs so the rebuild uses the new sort.
                    // The dialog closes afterwards.
                    sort.element = it
                    filter(moving, positions, source, sort, adRows, ads, renderedSourceRevision, count, countLimit,
                        query, entries, revision, emptyVisible, countText)
                    sorting.value = false
                },
                { sorting.value = false },
                sort.element,
            )
        }
        val shownCount = countText.value
        val countDescription = countText.value?.let {
            // With a countLimit the count reads as upcoming songs. Numeric text reads as a total,
            // and any other text passes through unchanged.
            when {
                countLimit != null -> "$it upcoming songs"
                it.toIntOrNull() != null -> "$it total"
                else -> it
            }
        }
        // Null means no empty message is shown.
        val emptyMessage = if (emptyVisible.value) emptyText else null
        val modifier = Modifier.heightIn(
            max = Dp(c.resources.configuration.screenHeightDp * SHEET_HEIGHT_FRACTION)
        )
        // Gives the list a fixed 42% of the screen height, so an 800dp screen gives 336dp.
        val listHeight = Dp(c.resources.configuration.screenHeightDp * 0.42f)
        MusicQueueContent(
            title,
            shownCount,
            {
                HeaderAction("Close", { dialog.dismiss() }) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            },
            {
                MusicNowPlayingContent(nowVisible.value) {
                    // Observation lasts only while this section is composed. It restarts if now or
                    // owner changes.
                    DisposableEffect(now, owner) {
                        now.observe(owner)
                        onDispose { now.stopObserving() }
                    }
                    SongContent(c, now, true)
                }
            },
            emptyMessage,
            {
                QueueSearchField(keyboard, focus, query, moving, positions, source, sort, adRows, ads,
                    renderedSourceRevision, count, countLimit, entries, revision, emptyVisible, countText, focused)
            },
            {
                MusicSortButton({ sorting.value = true })
            },
            {
                QueueSongList(c, source, mounted, ads, sort, entries, revision, query, moving, positions, adRows,
                    renderedSourceRevision, count, countLimit, emptyVisible, countText)
            },
            modifier,
            listHeight,
            countDescription,
        )
    }
}
