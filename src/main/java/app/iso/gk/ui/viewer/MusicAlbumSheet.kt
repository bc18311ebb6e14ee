/*
 * Shows music albums in a bottom sheet and reports which album the user plays, opens or tags
 * through the caller's callbacks. `show` builds a `BottomSheetDialog` around a `ComposeView` and
 * keeps its state in local variables that its nested functions share. It loads the pinned album
 * keys and then the catalog on the activity's lifecycle scope. `filter` narrows and sorts the
 * albums into `shown`, and the ad positions and rows are rebuilt from that list. The dismiss
 * listener turns off every callback and releases the observers, jobs and ads, and two internal
 * helpers run the same filtering or apply a load result on `Ref` and `MutableState` holders.
 */
package app.iso.gk.ui.viewer

import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.Album
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.SharedDialogSearchBack
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.GridAdPositions
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.NameSearch
import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicSearch
import app.obvoto.shared.controls.MusicSortButton
import app.obvoto.shared.screens.MusicAlbumRow
import app.obvoto.shared.screens.MusicAlbumsContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/** Music albums browser hosted in a Compose bottom sheet. */
object MusicAlbumSheet {

    /**
     * Returns the dialog after it is already shown and expanded. `onOpen` receives the album
     * together with the id-to-title map from the last catalog load, and `onDismiss` runs from the
     * dismiss listener after teardown.
     */
    fun show(
        c: FragmentActivity,
        onPlay: (Album) -> Unit,
        onOpen: (Album, Map<Long, String>) -> Unit,
        onDismiss: () -> Unit
    ): BottomSheetDialog {
        fun dp(n: Int) = (n * c.resources.displayMetrics.density).toInt()
        val dialog = BottomSheetDialog(c)
        // Only values held in Compose state (`status`, `sharedRows`, `query`, `sort`, `sorting`)
        // trigger recomposition. The plain vars below are read only when a callback or rebuild
        // runs.
        var status by mutableStateOf("Loading albums…")
        var sharedRows by mutableStateOf<List<MusicAlbumRow>>(emptyList())

        // `all` holds every loaded album, and `shown` is the filtered and sorted subset.
        // `albumsByKey` maps each shown album's key back to the album, so a row callback whose key
        // is missing from it does nothing.
        var all = listOf<Album>()
        var shown = listOf<Album>()
        var albumsByKey = emptyMap<String, Album>()
        var titles = emptyMap<Long, String>()
        var query by mutableStateOf("")
        // Sort index 0 is name A–Z, 1 is name Z–A and 2 is track count, in the same order as the
        // choice list and the button labels below.
        var sort by mutableIntStateOf(0)
        var sorting by mutableStateOf(false)
        val positions = GridAdPositions()
        // Drawn once per sheet, and the same value is passed to every ad block rebuild.
        val seed = Random.nextInt()
        var refreshAds: (() -> Unit)? = null
        var dismissed = false
        var pinnedKeys = emptySet<String>()
        var pinRefresh: Job? = null
        var renderPins: (Set<String>) -> Unit = {}

        // The ads callback rebuilds the layout only while the sheet is open, because `refreshAds`
        // is set to null on dismiss.
        val ads = GridNativeAds(c, AdPlacement.MUSIC_ALBUMS_SHEET) {
            if (!dismissed) refreshAds?.invoke()
        }

        // Turns each layout block into a row. A block with `slot >= 0` becomes an ad row keyed
        // "ad:slot". Any other block maps through `positions.source(index)` to an index into
        // `shown`, and its pinned flag is read from `pinnedKeys`, so this must run after both have
        // been updated.
        fun rebuildRows() {
            val blocks = positions.rows
            sharedRows = blocks.mapIndexed { index, block ->
                if (block.slot >= 0) {
                    MusicAlbumRow("ad:${block.slot}", span = block.span, adSlot = block.slot)
                } else {
                    val album = shown[positions.source(index)]
                    val key = MediaSortUtil.getAlbumKey(album)
                    MusicAlbumRow(
                        key = key,
                        name = album.name,
                        count = album.mediaItems.size,
                        pinned = key in pinnedKeys,
                        span = block.span
                    )
                }
            }
        }
        // Ignores the set of changed keys and rebuilds every row. On dismiss it is swapped for a
        // no-op.
        renderPins = { rebuildRows() }

        // Reloads the pinned album keys and hands the keys whose pin state changed to renderPins.
        fun reloadPins(completed: () -> Unit = {}) {
            if (dismissed) return
            // Cancels any earlier refresh, so only the latest scan writes `pinnedKeys`.
            pinRefresh?.cancel()
            pinRefresh = c.lifecycleScope.launch {
                val scanned = withContext(Dispatchers.IO) {
                    runCatching { AlbumMetadataOwner.refreshPins(c) }
                }
                if (!dismissed) {
                    scanned.fold(
                        onSuccess = { next ->
                            val changed = (pinnedKeys - next) + (next - pinnedKeys)
                            pinnedKeys = next
                            renderPins(changed)
                            completed()
                        },
                        onFailure = { status = c.getString(R.string.album_pins_refresh_failed) }
                    )
                }
            }
        }

        // Any metadata change triggers a pin reload, and the listener is closed when the sheet is
        // dismissed.
        val pinObserver = AlbumMetadataOwner.observe(c) { reloadPins() }

        // Reads the music catalog off the main thread and groups its tracks into albums; the
        // titles of the last load stay cached for the open callback.
        val Loader = object {
            private var entries = emptyList<MusicCatalog.Entry>()

            suspend fun loadAll(): List<Album> {
                entries = withContext(Dispatchers.IO) { MusicCatalog.entries(c) }
                // Groups tracks by album name in first-seen order. Each album takes its id from
                // its first track and its key from "music:album:" plus the name, so two entries in
                // album "X" and one in "Y" become two albums of 2 and 1 tracks.
                return entries.groupBy { it.album }.map { (album, tracks) ->
                    Album(album, tracks.first().item.id, tracks.map { it.item }, "music:album:$album")
                }
            }

            // Built from the most recent `loadAll`, and for a repeated item id the last entry's
            // title wins.
            fun cachedTitles(): Map<Long, String> = entries.associate { it.item.id to it.title }
        }

        // Recomputes the ad and album block layout from the current `shown` size, the fixed seed
        // and the ad state, then rebuilds the rows. It must run after `shown` changes.
        refreshAds = fun() {
            positions.rebuildAlbumBlocks(shown.size, 2, seed, ads.enabled, ads.omitted)
            rebuildRows()
        }

        fun filter() {
            // Sorting is case-insensitive, so with sort 0 the names "beta" and "Alpha" come out as
            // Alpha, beta. `sortedByDescending` is stable, so albums with equal track counts keep
            // their order from `all`.
            val matches = all.filter { NameSearch.matches(it.name, query) }
            shown = when (sort) {
                1 -> matches.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(b.name, a.name) }
                2 -> matches.sortedByDescending { album -> album.mediaItems.size }
                else -> matches.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
            }
            // `albumsByKey` is rebuilt before the rows so that every row key resolves to an album
            // in `shown`.
            albumsByKey = shown.associateBy { MediaSortUtil.getAlbumKey(it) }
            refreshAds?.invoke()
            status = "${shown.size} albums"
        }

        // The composition is disposed when the view detaches, and the dismiss listener also
        // disposes it explicitly.
        val host = ComposeView(c).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                SharedActivityTheme(c) {
                    val soft = LocalSoftwareKeyboardController.current
                    val focus = LocalFocusManager.current
                    var searchFocused by remember { mutableStateOf(false) }
                    // Receives whether the search is active (it has text or focus). `clear`
                    // empties the query and refilters.
                    SharedDialogSearchBack(
                        dialog,
                        query.isNotEmpty() || searchFocused,
                        clear = {
                            query = ""
                            filter()
                        }
                    )
                    // Selecting a choice stores the index, refilters with it, and then closes the
                    // chooser.
                    if (sorting) {
                        ChoiceDialog(
                            title = "Sort albums",
                            choices = listOf("Name A–Z", "Name Z–A", "Track count"),
                            onSelect = {
                                sort = it
                                filter()
                                sorting = false
                            },
                            onDismiss = { sorting = false },
                            selectedIndex = sort
                        )
                    }
                    // The lambdas are passed in position order: open, tags, play, pin toggle,
                    // close action, search field, sort button, artwork, pin button, play button
                    // and ad slot. Each one looks up its album through `albumsByKey` by row key.
                    MusicAlbumsContent(
                        sharedRows,
                        status,
                        { key ->
                            albumsByKey[key]?.let { onOpen(it, titles) }
                        },
                        { key ->
                            albumsByKey[key]?.takeIf { it.mediaItems.isNotEmpty() }?.let {
                                // Reached only for an album that has tracks, and the sheet closes
                                // before the tag editor starts for those tracks.
                                dialog.dismiss()
                                c.startActivity(MusicTagsActivity.album(c, it.mediaItems))
                            }
                        },
                        { key ->
                            albumsByKey[key]?.let(onPlay)
                        },
                        { key ->
                            AlbumSelectionActions.metadataAsync(
                                c,
                                if (key in pinnedKeys) R.id.actionUnpin else R.id.actionPin,
                                listOf(key)
                            ) { reloadPins() }
                        },
                        {
                            HeaderAction("Close albums", { dialog.dismiss() }) {
                                Icon(painterResource(R.drawable.ic_close), null)
                            }
                        },
                        {
                            MusicSearch(
                                query,
                                {
                                    query = it
                                    filter()
                                },
                                {
                                    soft?.hide()
                                    focus.clearFocus()
                                },
                                { Icon(painterResource(R.drawable.ic_search), null) },
                                { Icon(painterResource(R.drawable.ic_close), null) },
                                Modifier.onFocusChanged { searchFocused = it.hasFocus },
                                "Search albums"
                            )
                        },
                        {
                            MusicSortButton(
                                { sorting = true },
                                label = listOf("A–Z", "Z–A", "Tracks")[sort],
                                description = "Sort albums"
                            )
                        },
                        { key ->
                            SharedMusicRowArtwork(
                                albumsByKey[key]?.mediaItems?.firstOrNull()?.let {
                                    // Artwork comes from the album's first track. It is null when
                                    // the key has no album or the album has no tracks.
                                    MusicArtwork.source(c, it)
                                },
                                14.dp
                            )
                        },
                        { row, action ->
                            Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
                                MusicPlaybackButton(
                                    description = "${if (row.pinned) "Unpin" else "Pin"} album · ${row.name}",
                                    onClick = action,
                                    active = row.pinned,
                                    hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover))
                                ) {
                                    Icon(
                                        painterResource(if (row.pinned) R.drawable.ic_unpin else R.drawable.ic_pin),
                                        null,
                                        Modifier.fillMaxSize(),
                                        tint = Color.White
                                    )
                                }
                            }
                        },
                        { name, action ->
                            Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
                                MusicPlaybackButton(
                                    description = "Play album · $name",
                                    onClick = action,
                                    hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover))
                                ) {
                                    Icon(
                                        painterResource(R.drawable.ic_play),
                                        null,
                                        Modifier.fillMaxSize(),
                                        tint = Color.White
                                    )
                                }
                            }
                        },
                        { slot ->
                            val holder = remember(slot) { ads.create(FrameLayout(c)) }
                            DisposableEffect(holder) { onDispose { ads.recycle(holder) } }
                            AndroidView(
                                factory = { holder.itemView },
                                update = { ads.bind(holder, slot) }
                            )
                        },
                        Modifier.heightIn(max = (c.resources.configuration.screenHeightDp * 0.95f).dp),
                        (c.resources.configuration.screenHeightDp * 0.6f).dp
                    )
                }
            }
        }
        dialog.setContentView(host)
        dialog.show()
        // The behavior is set to expanded after `show`, so the sheet opens at full height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Pins load before the albums so that the first rows already show pin state. Cancellation
        // is rethrown so that it is not reported as a failure. Any other exception sets the error
        // status, but only while the sheet is still open.
        val job = c.lifecycleScope.launch {
            try {
                pinnedKeys = withContext(Dispatchers.IO) { AlbumMetadataOwner.refreshPins(c) }
                all = Loader.loadAll()
                titles = Loader.cachedTitles()
                filter()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!dismissed) status = "Couldn't load albums"
            }
        }
        dialog.setOnDismissListener {
            // `dismissed` is set first, so the ads callback and the pin reload skip their state
            // updates from then on, and `onDismiss` runs last after all resources are released.
            dismissed = true
            refreshAds = null
            renderPins = {}
            pinObserver.close()
            pinRefresh?.cancel()
            job.cancel()
            ads.close()
            host.disposeComposition()
            onDismiss()
        }
        return dialog
    }

    /** Filters and sorts the loaded albums into the shown list, as the sheet's own filter does. */
    internal fun applyFilter(
        all: Ref.ObjectRef<List<Album>>,
        shown: Ref.ObjectRef<List<Album>>,
        albumsByKey: Ref.ObjectRef<Map<String, Album>>,
        refreshAds: Ref.ObjectRef<() -> Unit>,
        query: MutableState<String>,
        sort: MutableIntState,
        status: MutableState<String>,
    ) {
        // Performs the same query match and the same three sort orders as `filter`, but reads and
        // writes through the holders' `element` and `value`.
        val matches = all.element.filter { NameSearch.matches(it.name, query.value) }
        shown.element = when (sort.intValue) {
            1 -> matches.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(b.name, a.name) }
            2 -> matches.sortedByDescending { album -> album.mediaItems.size }
            else -> matches.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
        }
        albumsByKey.element = shown.element.associateBy { MediaSortUtil.getAlbumKey(it) }
        // The ad refresh runs before the status text is set, as it does in `filter`.
        refreshAds.element?.invoke()
        status.value = "${shown.element.size} albums"
    }

    /** A load result for the sheet: the loaded albums are shown, or [value] is the message. */
    internal fun onShowResult(
        activity: FragmentActivity,
        albums: Ref.ObjectRef<List<Album>>,
        loading: Ref.BooleanRef,
        shown: Ref.ObjectRef<List<Album>>,
        albumsByKey: Ref.ObjectRef<Map<String, Album>>,
        status: MutableState<String>,
        value: String,
    ) {
        // Does nothing once the activity is finishing. Otherwise it clears the loading flag and
        // shows every loaded album unfiltered and in load order, with `value` as the status text.
        if (activity.isFinishing) return
        loading.element = false
        shown.element = albums.element
        albumsByKey.element = albums.element.associateBy { MediaSortUtil.getAlbumKey(it) }
        status.value = value
    }
}
