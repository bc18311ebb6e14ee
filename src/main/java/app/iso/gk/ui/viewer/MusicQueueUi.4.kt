package app.iso.gk.ui.viewer

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ReorderableList

object MusicQueueUi {

    /** How the queue list reaches songs: indexed and revision-aware. */
    abstract class Songs {
        abstract val count: Int
        abstract fun keyAt(position: Int): String
        abstract fun titleAt(position: Int): String
        abstract fun searchText(position: Int): String
        abstract fun durationAt(position: Int): Long
        abstract fun bind(state: SongState, position: Int)
        abstract fun move(from: Int, to: Int): Boolean
        /**
         * Compose state; only changed() can bump it, which lets readers recompose.
         */
        var revision by mutableIntStateOf(0)
            private set
        fun changed() { revision++ }
    }

    /**
     * The song list with long-press drag-reorder, gated by [reorderEnabled].
     * Entries without a source index are shown as ad rows from [ads]. */
    @Composable
    private fun SongList(
        c: Context,
        source: Songs,
        entries: List<Entry>,
        revision: Int,
        mounted: Map<String, SongState>,
        ads: GridNativeAds? = null,
        reorderEnabled: Boolean = false,
        onReorder: ((List<String>) -> Unit)? = null,
    ) {
        // Throws if the context does not resolve to an activity.
        val owner = requireNotNull(activity(c))
        val hostView = LocalView.current
        ReorderableList(
            items = entries, keyOf = { it.key },
            titleOf = { e -> if (e.sourceIndex >= 0) source.titleAt(e.sourceIndex) else "Advertisement" },
            modifier = Modifier.fillMaxSize(),
            reorderEnabled = reorderEnabled, onReorder = onReorder,
            disallowParentIntercept = { hostView.parent?.requestDisallowInterceptTouchEvent(it) },
            canDrag = { it.sourceIndex >= 0 },
        ) { it, dragging ->
            if (it.sourceIndex >= 0) {
                // Keyed by the entry key, so a row keeps its SongState when reordered and gets a
                // fresh one when its key changes.
                val song = remember(it.key) { SongState(c) }
                DisposableEffect(song) { disposeSongEffect(mounted, it, song, owner, this) }
                // Relaunches when the entry or the revision changes, so calling changed() on the
                // source rebinds every visible song row.
                LaunchedEffect(it, revision) { songLaunchBlock(it, source, song) }
                // Row clicks are disabled while the row is being dragged.
                Box(Modifier.fillMaxWidth()
                    .clickable(enabled = !dragging, onClick = { song.onOpen?.invoke() }), Alignment.TopStart) {
                    SongContent(c, song, false)
                }
            } else {
                // Any entry with a negative sourceIndex is an ad row, so ads must be given
                // whenever such entries exist; otherwise this throws.
                val adProvider = requireNotNull(ads)
                // One holder per ad key, handed back to the provider through onRelease.
                val holder = remember(it.key) { adProvider.create(FrameLayout(c)) }
                AndroidView(factory = { holder.itemView }, modifier = Modifier.fillMaxWidth(),
                    onRelease = { adProvider.recycle(holder) },
                    update = { view -> bindAdView(adProvider, holder, it, c, view) })
            }
        }
    }
}
