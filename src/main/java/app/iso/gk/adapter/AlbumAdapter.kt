package app.iso.gk.adapter

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumBinding
import app.iso.gk.databinding.CardAlbumListBinding
import app.iso.gk.databinding.CardPathHeaderBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.mainnavigation.AndroidBrowseRows
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridAdTileSize
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.ui.viewer.MusicQueueUi
import app.iso.gk.ui.viewer.ViewerMusicBridge
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumTileContent
import app.iso.gk.utils.AndroidAlbumStorageLocation
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridAdPositions
import app.iso.gk.utils.GroupScrollTitle
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaPathTree
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaSpanLookup
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.rebuildBrowseRows
import app.iso.gk.utils.visitVisible
import app.iso.gk.viewholder.AlbumListViewHolder
import app.iso.gk.viewholder.AlbumViewHolder
import app.iso.gk.viewholder.PathHeaderViewHolder
import app.obvoto.shared.controls.AlbumStorageKind
import app.obvoto.shared.controls.AlbumStorageLocation
import java.util.WeakHashMap
import kotlin.random.Random

/**
 * The constructor flags and placements stay fixed for the adapter's life; the mode flags and
 * callbacks below are mutable and only take effect on the next rebuild or bind.
 */
class AlbumAdapter(
    private val context: Context,
    private val showNativeAds: Boolean = false,
    private val enablePathLayout: Boolean = false,
    private val adPlacement: AdPlacement = AdPlacement.ALBUMS,
    private val settingsTarget: SettingsSortTarget = SettingsSortTarget.ALBUMS
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    AndroidBrowseRows,
    SelectionPositionSource {
    /**
     * View types for album, list and header rows; ad rows use a separate value that
     * getItemViewType returns when a row has no source.
     */
    private companion object {
        const val VIEW_TYPE_ALBUM = 0
        const val VIEW_TYPE_ALBUM_LIST = 1
        const val VIEW_TYPE_PATH_HEADER = 2
        const val VIEW_TYPE_MUSIC_TRACK = 3
    }

    var selection: GallerySelection? = null
    var viewTypeOverride: LibraryViewType? = null
    var onAlbumClick: ((Album, View) -> Unit)? = null
    var onAlbumPlay: ((Album) -> Unit)? = null
    var musicTracksMode = false
    var musicAlbumsMode = false
    /**
     * Releasing the ads before switching closes those loaded for the old placement and clears
     * adSignature, so the next ensureAdPositions call rebuilds. The setter does not trigger that
     * rebuild itself.
     */
    var musicCategoryAdPlacement: AdPlacement? = null
        set(value) {
            if (field == value) return
            releaseNativeAds()
            field = value
        }
    var onTrackSettings: ((MediaItemObj) -> Unit)? = null
    var bindTrackActions: ((AlbumListViewHolder, Album) -> Unit)? = null
    var alwaysShowSelection = false
    private var recycler: RecyclerView? = null
    private var artworkRecycler: RecyclerView? = null

    /**
     * Null means no shared collection is attached. It is 0 between attachCollection and the first
     * geometry update. onBindViewHolder and getItemViewType only force a rebuild while it is null.
     */
    private var sharedWidth: Int? = null
    /**
     * Held as Compose state so a composition reading collectionColumns recomposes when the column
     * count changes.
     */
    private var sharedColumns by mutableIntStateOf(1)
    /**
     * Incremented on every committed differ list, letting Compose observers react to any row
     * change.
     */
    override var collectionRevision: Int by mutableIntStateOf(0)
        private set
    /**
     * Maps each holder bound in shared mode to its bind-time position and row identity. The weak
     * keys let discarded holders drop out without an explicit remove.
     */
    private val sharedHolders = WeakHashMap<RecyclerView.ViewHolder, Pair<Int, String>>()
    internal var collectionInteractive = true
    internal var sharedScrollTo: ((Int) -> Unit)? = null
    /**
     * Row identity to scroll to once a rebuild that reveals it has been committed. It is cleared
     * only after a scroll actually happens.
     */
    private var pendingSubfolderJump: String? = null
    private val arrivals = MediaArrivals.get(context)
    /**
     * When arrivals change, re-runs bindBadges for shared-mode holders and for every child
     * currently in the attached RecyclerView, so the new-media badge updates without a full
     * rebind.
     */
    private val arrivalObserver = Observer<Long> {
        sharedHolders.keys.toList().forEach { holder ->
            getAlbumForAdapterPosition(positionOf(holder))?.let { bindBadges(holder, it) }
        }
        recycler?.let { view ->
            for (i in 0 until view.childCount) {
                val holder = view.getChildViewHolder(view.getChildAt(i))
                albumItems.getOrNull(sourcePosition(positionOf(holder)))?.let { bindBadges(holder, it) }
            }
        }
    }
    /**
     * The preference key is a media URI string. Any holder whose album contains that media is
     * fully rebound: shared holders at once, RecyclerView children in a posted runnable that
     * re-reads artworkRecycler in case it was detached meanwhile.
     */
    private val artworkListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        sharedHolders.keys.toList().forEach { holder ->
            val position = positionOf(holder)
            if (getAlbumForAdapterPosition(position)?.mediaItems?.any {
                    it.uri?.toString() == key
                } == true) onBindViewHolder(holder, position)
        }
        // Children whose bindingAdapterPosition is NO_POSITION are skipped because they cannot be
        // mapped back to an album.
        artworkRecycler?.post {
            val view = artworkRecycler ?: return@post
            for (i in 0 until view.childCount) {
                val holder = view.getChildViewHolder(view.getChildAt(i))
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) continue
                if (getAlbumForAdapterPosition(position)?.mediaItems?.any {
                        it.uri?.toString() == key
                    } == true) onBindViewHolder(holder, position)
            }
        }
    }

    /**
     * Rows match by identity string; the content check decides whether a matching row must be
     * rebound.
     */
    private val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<DisplayRow>() {
        override fun areItemsTheSame(oldItem: DisplayRow, newItem: DisplayRow): Boolean =
            oldItem.identity == newItem.identity

        override fun areContentsTheSame(oldItem: DisplayRow, newItem: DisplayRow): Boolean {
            // A change in span, list/grid mode, track mode or music-album mode always counts as
            // new content.
            if (oldItem.placement.span != newItem.placement.span) return false
            if (oldItem.snapshot.list != newItem.snapshot.list) return false
            if (oldItem.snapshot.tracks != newItem.snapshot.tracks) return false
            if (oldItem.snapshot.musicAlbums != newItem.snapshot.musicAlbums) return false
            // Ad rows carry a slot of zero or more; they only need rebinding when the column count
            // or row height changed.
            if (oldItem.placement.slot >= 0) {
                return oldItem.snapshot.columns == newItem.snapshot.columns &&
                    oldItem.snapshot.height == newItem.snapshot.height
            }
            // Crossing the two-column boundary (for example 2 to 3 columns) changes the tile
            // presentation, so those rows rebind.
            if ((oldItem.snapshot.columns <= 2) != (newItem.snapshot.columns <= 2)) return false
            val oldFolder = oldItem.source?.folder
            val newFolder = newItem.source?.folder
            // Header rows stay equal only if name, depth, media total, shortcut list and collapsed
            // state all match. A header never equals an album row.
            if (oldFolder != null || newFolder != null) {
                return oldFolder != null &&
                    newFolder != null &&
                    oldFolder.name == newFolder.name &&
                    oldFolder.depth == newFolder.depth &&
                    oldFolder.totalMedia == newFolder.totalMedia &&
                    folderShortcuts(oldItem.snapshot, oldFolder) == folderShortcuts(newItem.snapshot, newFolder) &&
                    (oldFolder.path in oldItem.snapshot.collapsed) == (newFolder.path in newItem.snapshot.collapsed)
            }
            // What remains are album rows: equal when the preview count is unchanged and
            // AlbumTileContent.same reports the same tile content.
            return oldItem.snapshot.previews == newItem.snapshot.previews &&
                AlbumTileContent.same(oldItem.album!!, newItem.album!!, newItem.snapshot.previews, newItem.snapshot.list)
        }
    })

    /**
     * PREVENT_WHEN_EMPTY holds back scroll-state restoration until rows exist. After each commit
     * the listener bumps the revision, retries a pending subfolder jump, and clears the grid's
     * span caches because spans come from the new rows.
     */
    init {
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY)
        differ.addListListener { _, _ ->
            collectionRevision++
            jumpToPendingSubfolder()
            (recycler?.layoutManager as? GridLayoutManager)?.spanSizeLookup?.let {
                it.invalidateSpanIndexCache()
                it.invalidateSpanGroupIndexCache()
            }
        }
    }

    override val collectionCount: Int get() = itemCount
    override val collectionContentCount: Int get() = albumCount
    internal val collectionColumns: Int get() = sharedColumns
    /**
     * Prefers the column count frozen into the committed snapshot over the live shared value.
     */
    internal val displayColumns: Int get() = snapshot?.columns ?: sharedColumns

    /**
     * Setting sharedWidth to 0 switches into shared mode before any width is known. Until
     * updateCollectionGeometry runs, adRowHeight is then 0 / columns minus the padding, clamped up
     * to 1.
     */
    internal fun attachCollection(scrollTo: (Int) -> Unit) {
        MusicCoverStore.prefs(context).registerOnSharedPreferenceChangeListener(artworkListener)
        sharedScrollTo = scrollTo
        sharedWidth = 0
        arrivals.changes.observeForever(arrivalObserver)
    }

    /**
     * Width and columns both feed the signature (through adRowHeight and the column count), so a
     * real geometry change rebuilds the rows and an identical one does not.
     */
    internal fun updateCollectionGeometry(width: Int, columns: Int) {
        sharedWidth = width
        sharedColumns = columns
        ensureAdPositions()
    }

    /**
     * Undoes attachCollection and resets interactivity. Releasing the ads also clears adSignature,
     * so a later attach recomputes the positions.
     */
    internal fun detachCollection() {
        MusicCoverStore.prefs(context).unregisterOnSharedPreferenceChangeListener(artworkListener)
        arrivals.changes.removeObserver(arrivalObserver)
        sharedWidth = null
        sharedScrollTo = null
        sharedHolders.clear()
        collectionInteractive = true
        releaseNativeAds()
    }

    /**
     * Track rows are 112dp tall (224px at density 2.0). List layouts under three columns use the
     * fixed ad tile size; everything else uses adRowHeight.
     */
    override fun collectionHeight(position: Int): Int =
        if (snapshot?.tracks == true) (112 * context.resources.displayMetrics.density).toInt()
        else if (snapshot?.list == true && adColumns < 3) GridAdTileSize.pixels(context)
        else adRowHeight

    /**
     * Example: a holder bound at position 5 as "album:k" gets 5 back if row 5 still has that
     * identity. Otherwise the row is searched for by identity, giving -1 if it is gone. Holders
     * not tracked in shared mode fall back to bindingAdapterPosition.
     */
    private fun positionOf(holder: RecyclerView.ViewHolder): Int {
        val identity = sharedHolders[holder] ?: return holder.bindingAdapterPosition
        val snapshotPosition = identity.first
        return if (displayIdentity(snapshotPosition) == identity.second) snapshotPosition
        else positionForDisplayIdentity(identity.second)
    }

    override fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int) =
        bindSelectionControls(holder, position)

    /**
     * A blank or missing folder path gives no location badge. Paths under the "jg-cloud/" prefix
     * get a CLOUD location named after the album; other paths are resolved to an Android storage
     * location.
     */
    private fun bindBadges(holder: RecyclerView.ViewHolder, album: Album) {
        val path = album.folderPath?.takeIf { it.isNotBlank() }
        val location = when {
            path == null -> null
            path.startsWith("jg-cloud/") -> AlbumStorageLocation(AlbumStorageKind.CLOUD, album.name)
            else -> AndroidAlbumStorageLocation.resolve(holder.itemView.context, path)
        }
        val fresh = arrivals.hasNew(path)
        when (holder) {
            is AlbumViewHolder -> holder.showMediaBadges(location, fresh)
            is AlbumListViewHolder -> holder.showMediaBadges(location, fresh)
        }
    }

    /**
     * Used before any snapshot has been committed, so position lookups have an empty row set to
     * read.
     */
    private val emptyPositions = GridAdPositions()
    /**
     * The latest album list from submitList; the snapshot holds the list actually in effect on
     * screen.
     */
    private var requestedAlbums: List<Album> = emptyList()
    /**
     * An empty value never equals a computed signature, so clearing it forces the next
     * ensureAdPositions call to rebuild.
     */
    private var adSignature = ""
    /**
     * Drawn once per adapter and passed to every browse-row rebuild, so rebuilds with the same
     * inputs get the same seed.
     */
    val adSeed = Random.nextInt()
    /**
     * Each ad source's callback forces a rebuild. The track and music-album sources only rebuild
     * while their own mode is active.
     */
    private val albumAds = GridNativeAds(context, adPlacement) {
        adSignature = ""
        ensureAdPositions()
    }
    private val trackAds = GridNativeAds(context, AdPlacement.MUSIC_TRACKS) {
        if (musicTracksMode) {
            adSignature = ""
            ensureAdPositions()
        }
    }
    private val musicAlbumAds = GridNativeAds(context, AdPlacement.MUSIC_ALBUMS_SCREEN) {
        if (musicAlbumsMode) {
            adSignature = ""
            ensureAdPositions()
        }
    }
    /**
     * Per-placement ad sources for music categories, created on first use by adsFor.
     */
    private val musicCategoryAds = mutableMapOf<AdPlacement, GridNativeAds>()

    fun releaseNativeAds() {
        albumAds.close()
        trackAds.close()
        musicAlbumAds.close()
        musicCategoryAds.values.forEach(GridNativeAds::close)
        adSignature = ""
    }

    /**
     * Mirrors onAttachedToRecyclerView: removes the listeners and observer it added, releases ads,
     * and drops both RecyclerView references.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        MusicCoverStore.prefs(recyclerView.context).unregisterOnSharedPreferenceChangeListener(artworkListener)
        artworkRecycler = null
        arrivals.changes.removeObserver(arrivalObserver)
        recyclerView.removeOnLayoutChangeListener(gridListener)
        releaseNativeAds()
        recycler = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Everything one rebuild used, captured together so every row and every lookup reads the same
     * inputs. collapsed is a copy, so later header toggles do not change a committed snapshot.
     */
    private data class LayoutSnapshot(
        val albums: List<Album>,
        val sources: List<AlbumRow>,
        val positions: GridAdPositions,
        val list: Boolean,
        val previews: Int,
        val headings: List<Pair<Int, GroupScrollTitle.Heading>>,
        val columns: Int,
        val height: Int,
        val collapsed: Set<String>,
        val tracks: Boolean,
        val musicAlbums: Boolean,
        val adUnit: AdPlacement
    )

    /**
     * One per display position. placement, source and album are recomputed on each access, while
     * identity is computed once at construction.
     */
    private data class DisplayRow(val snapshot: LayoutSnapshot, val position: Int) {
        val placement get() = snapshot.positions.rows[position]
        val source get() = snapshot.sources.getOrNull(placement.source)
        val album get() = source?.let { snapshot.albums.getOrNull(it.albumIndex) }
        /**
         * Ad rows are keyed by placement, modes and slot, so the same slot under another placement
         * is a different row. Folder rows are keyed "path:" plus the path, album rows "album:"
         * plus the album key.
         */
        val identity =
            if (placement.slot >= 0) {
                "${snapshot.adUnit}:${snapshot.tracks}:${snapshot.musicAlbums}:${placement.slot}"
            } else {
                source?.folder?.let { "path:${it.path}" } ?: "album:${album?.let(MediaSortUtil::getAlbumKey)}"
            }
    }

    private val snapshot get() = differ.currentList.firstOrNull()?.snapshot
    private val adPositions get() = snapshot?.positions ?: emptyPositions
    private val albumRows get() = snapshot?.sources ?: emptyList()
    private val albumItems get() = snapshot?.albums ?: emptyList()
    /**
     * Priority: a music category placement wins, then track mode, then music-albums mode, else the
     * constructor placement.
     */
    private val activeAdPlacement get() = musicCategoryAdPlacement ?: when {
        musicTracksMode -> AdPlacement.MUSIC_TRACKS
        musicAlbumsMode -> AdPlacement.MUSIC_ALBUMS_SCREEN
        else -> adPlacement
    }
    private val ads get() = adsFor(activeAdPlacement)
    /**
     * The constructor placement maps to albumAds; any other placement gets a lazily created
     * category source whose callback forces a rebuild.
     */
    private fun adsFor(placement: AdPlacement): GridNativeAds = when (placement) {
        AdPlacement.MUSIC_TRACKS -> trackAds
        AdPlacement.MUSIC_ALBUMS_SCREEN -> musicAlbumAds
        else -> if (placement == adPlacement) albumAds else musicCategoryAds.getOrPut(placement) {
            GridNativeAds(context, placement) {
                adSignature = ""
                ensureAdPositions()
            }
        }
    }

    /**
     * An explicit override wins over the stored library view type for this settings target.
     */
    private val currentViewType get() =
        viewTypeOverride ?: SettingsSharedPrefs.getLibraryViewType(settingsTarget, context)
    private val pathLayout get() =
        !musicTracksMode && enablePathLayout &&
            currentViewType == LibraryViewType.PATH
    /**
     * Folder paths the user collapsed. Header clicks toggle entries, each rebuild prunes them, and
     * the snapshot gets a copy.
     */
    private val collapsedPaths = mutableSetOf<String>()
    /**
     * Flat mode makes one row per album index. Path mode groups albums by the parent of their
     * folder path. For example "/storage/DCIM/Camera" groups under "/storage/DCIM", "/Camera"
     * under "/", and a null path or one without a slash under "Unknown".
     */
    private fun buildAlbumRows(albums: List<Album>): List<AlbumRow> {
        if (!pathLayout) return albums.indices.map { AlbumRow(albumIndex = it) }
        val tree = MediaPathTree(albums.map {
            it.folderPath?.trimEnd(*charArrayOf()).orEmpty()
                .substringBeforeLast('/', missingDelimiterValue = "Unknown")
                .ifEmpty { "/" }
        })
        // Collapsed paths no longer in the tree are dropped, so they cannot hide a later folder of
        // the same name or keep the signature from settling.
        collapsedPaths.retainAll(tree.keys)
        return buildList {
            // Rows are appended in the order visitVisible reports folders and album indices, given
            // the collapsed set.
            tree.visitVisible(
                collapsedPaths,
                { folder, _ -> add(AlbumRow(folder = folder)) },
                { add(AlbumRow(albumIndex = it)) }
            )
        }
    }

    /**
     * Returns true only when a new row list was submitted. The signature covers every input that
     * shapes the rows, including the ad source's omitted state and the collapsed set, so an
     * unchanged state returns false without work.
     */
    private fun ensureAdPositions(): Boolean {
        val columns = (recycler?.layoutManager as? GridLayoutManager)?.spanCount ?: sharedColumns
        val listLayout = musicTracksMode || currentViewType == LibraryViewType.LIST
        // Native ads take a full span in list layouts and in grids of three or more columns.
        val spanNativeAds = listLayout || columns >= 3
        val previews = albumPreviewCount
        val signature =
            "${requestedAlbums.size}:${activeAdPlacement}:$musicTracksMode:$musicAlbumsMode:$columns:$spanNativeAds:" +
                "$listLayout:$pathLayout:$previews:$adRowHeight:${ads.omitted}:$collapsedPaths"
        if (adSignature == signature) return false
        adSignature = signature
        val sources = buildAlbumRows(requestedAlbums)
        // Track mode uses the track row builder; all other modes use the browse builder, which
        // also receives the seed, list flag and music-screen flag.
        val computedPositions =
            if (musicTracksMode) {
                GridAdPositions().also { positions ->
                    positions.rebuildTracks(
                        sources.size,
                        columns,
                        showNativeAds && ads.enabled,
                        ads.omitted
                    )
                }
            } else {
                GridAdPositions().also { positions ->
                    val compactGridAd =
                        showNativeAds && ads.enabled &&
                            (columns <= 2 || adRowHeight / context.resources.displayMetrics.density >= 48f)
                    positions.rebuildBrowseRows(
                        sources.size,
                        columns,
                        adSeed,
                        compactGridAd,
                        ads.omitted,
                        listLayout,
                        musicAlbumsMode ||
                            musicCategoryAdPlacement != null
                    ) {
                        // Source span: list rows and folder headers fill the row, grid album tiles
                        // take one column.
                        if (listLayout || sources[it].folder != null) columns else 1
                    }
                }
            }
        // Pairs each folder row's display position with its heading, skipping unplaced folders.
        // pathHeadingAt binary-searches this list, so the positions are expected in ascending
        // order.
        val headings = sources.withIndex().mapNotNull { (index, source) ->
            val folder = source.folder ?: return@mapNotNull null
            val position = computedPositions.position(index)
            if (position < 0) null else position to
                GroupScrollTitle.Heading(folder.name, folder.totalMedia)
        }
        val next = LayoutSnapshot(
            albums = requestedAlbums,
            sources = sources,
            positions = computedPositions,
            list = listLayout,
            previews = previews,
            headings = headings,
            columns = columns,
            height = adRowHeight,
            collapsed = collapsedPaths.toSet(),
            tracks = musicTracksMode,
            musicAlbums = musicAlbumsMode,
            adUnit = activeAdPlacement
        )
        // All rows share one snapshot. The diff runs asynchronously, so readers keep seeing the
        // previous snapshot until the commit listener fires.
        differ.submitList(List(computedPositions.rows.size) { DisplayRow(next, it) })
        return true
    }

    /**
     * Clamped to the live column count: a span of 3 in a 2-column grid becomes 2. Unknown
     * positions get a span of 1.
     */
    fun adSpanSize(position: Int): Int =
        (adPositions.rows.getOrNull(position)?.span ?: 1).coerceAtMost(adColumns)

    override fun displayRows(): List<GridAdPositions.Row> = adPositions.rows

    /**
     * Upper-bound binary search for the last heading at or before the position. With headings at
     * 0, 7 and 15, position 9 ends with low = 2 and returns the heading at 7. A position before
     * the first heading gives null.
     */
    fun pathHeadingAt(position: Int): GroupScrollTitle.Heading? {
        if (position < 0) return null
        val headings = snapshot?.headings ?: return null
        var low = 0
        var high = headings.size
        while (low < high) {
            val middle = (low + high) ushr 1
            if (headings[middle].first <= position) low = middle + 1 else high = middle
        }
        return headings.getOrNull(low - 1)?.second
    }

    private val adColumns get() = (recycler?.layoutManager as? GridLayoutManager)?.spanCount ?: sharedColumns

    /**
     * Available width per column minus twice the integer density, never below 1. Example: 1080px,
     * 4 columns, density 3 gives 270 - 6 = 264px. The shared width is used when set, otherwise the
     * RecyclerView width minus horizontal padding.
     */
    private val adRowHeight get() =
        ((sharedWidth ?: ((recycler?.run { width - paddingLeft - paddingRight } ?: 0))) / adColumns)
            .minus(context.resources.displayMetrics.density.toInt() * 2)
            .coerceAtLeast(1)
    /**
     * Every layout pass asks for a rebuild; the signature check makes this cheap when nothing
     * relevant changed.
     */
    private val gridListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        ensureAdPositions()
    }

    /**
     * Maps a display position to an album index. It gives -1 for folder rows, whose AlbumRow keeps
     * the default index, and for positions without a source row.
     */
    private fun sourcePosition(position: Int) =
        albumRows.getOrNull(adPositions.source(position))?.albumIndex ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 192841 is the view type of native ad rows
        if (viewType == 192841) return ads.create(parent)
        // Music track rows come from MusicQueueUi; any other unrecognised view type falls through
        // to a grid album tile.
        if (viewType == VIEW_TYPE_MUSIC_TRACK) return MusicQueueUi.row(parent.context)
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_ALBUM_LIST -> AlbumListViewHolder(
                CardAlbumListBinding.inflate(inflater, parent, false)
            )
            VIEW_TYPE_PATH_HEADER -> PathHeaderViewHolder(
                CardPathHeaderBinding.inflate(inflater, parent, false)
            )
            else -> AlbumViewHolder(
                CardAlbumBinding.inflate(inflater, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Without a shared collection the rows are brought up to date before binding. The
        // bind-time identity is recorded only in shared mode, where positionOf needs it.
        if (sharedWidth == null) ensureAdPositions()
        val row = differ.currentList.getOrNull(position) ?: return
        if (sharedWidth != null) sharedHolders[holder] = position to row.identity
        // An ad holder is bound by the ad source that computed the snapshot, so it matches the
        // committed slot. The third and fifth arguments receive the same flag; the last is true
        // only for two-span ads in a grid of three or more columns outside track mode.
        if (holder is GridNativeAds.Holder) adsFor(snapshot?.adUnit ?: activeAdPlacement).bind(
            holder,
            adPositions.rows[position].slot,
            snapshot?.tracks == true || adColumns >= 3 || snapshot?.list == false,
            if (snapshot?.tracks == true) {
                (112 * context.resources.displayMetrics.density).toInt()
            } else adRowHeight,
            snapshot?.tracks == true || adColumns >= 3 || snapshot?.list == false,
            snapshot?.tracks != true && adColumns >= 3 && adPositions.rows[position].span == 2
        )
        else {
        // A track row shows the album's first item. An album with no media returns without setting
        // listeners.
        if (holder is MusicQueueUi.Row) {
            val album = albumItems[sourcePosition(position)]
            val item = album.mediaItems.firstOrNull() ?: return
            val key = MediaSortUtil.getAlbumKey(album)
            holder.name.text = album.name
            holder.detail.text = item.folderPath ?: item.folderName.orEmpty()
            holder.bind(
                item,
                { onTrackSettings?.invoke(item) },
                {
                    val player = ViewerMusicBridge.music
                    // If the player's current media id is this item's URI, play/pause toggles in
                    // place; otherwise playback is handed to onAlbumPlay.
                    if (player != null && player.currentMediaItem?.mediaId == item.uri?.toString()) {
                        if (player.isPlaying) player.pause() else player.play()
                        holder.updatePlayback()
                    } else {
                        onAlbumPlay?.invoke(album)
                        holder.updatePlayback()
                    }
                }
            )
            val selected = selection?.isSelected(key) == true
            holder.showSelection(
                alwaysShowSelection || selection?.hasSelection() == true,
                selected
            ) { selection?.toggle(key) }
            holder.row.setOnLongClickListener { selection?.startRange(key); true }
            // While a selection exists, a tap extends the range across the keys of all albums in
            // snapshot order; otherwise it opens the album.
            holder.row.setOnClickListener {
                if (selection?.hasSelection() == true) {
                    selection?.selectRange(key, albumItems.map(MediaSortUtil::getAlbumKey))
                } else onAlbumClick?.invoke(album, holder.row)
            }
        } else if (holder is PathHeaderViewHolder) {
            // Clicking a header toggles its path: add returns false when it was already collapsed,
            // and the path is then removed. The rows are then rebuilt.
            val folder = albumRows[adPositions.source(position)].folder ?: return
            holder.bind(
                folder.name,
                folder.totalMedia,
                folder.path in collapsedPaths,
                folder.depth,
                folder.path
            ) {
                if (!collapsedPaths.add(folder.path)) collapsedPaths.remove(folder.path)
                adSignature = ""
                ensureAdPositions()
            }
            // Subfolder shortcuts appear only on the albums screen in path layout.
            if (settingsTarget == SettingsSortTarget.ALBUMS && pathLayout) {
                holder.bindSubfolders(folderShortcuts(snapshot ?: return, folder)) { shortcut ->
                    collapsedPaths.removeAll {
                        // Expands the target and every collapsed ancestor. Example: with {"/a",
                        // "/a/b"} collapsed, a shortcut to "/a/b/c" removes both, then the jump
                        // runs once the rebuilt list commits.
                        it == shortcut.path || shortcut.path.startsWith("${it.trimEnd(*charArrayOf())}/")
                    }
                    pendingSubfolderJump = shortcut.identity
                    adSignature = ""
                    ensureAdPositions()
                }
            }
        } else {
            if (holder is AlbumViewHolder) {
                // Grid album tiles are reset to the non-ad tile size, and the cover is forced
                // square through ratio "1" with zero height. The layout params are only reassigned
                // when they differ, avoiding an extra layout request.
                GridAdTileSize.apply(holder.itemView, false)
                val cover = holder.itemView
                    .findViewById<View?>(R.id.albumCover)
                if (cover != null) {
                    val params = cover.layoutParams
                        as ConstraintLayout.LayoutParams
                    if (params.dimensionRatio != "1" || params.height != 0) {
                        params.dimensionRatio = "1"
                        params.height = 0
                        cover.layoutParams = params
                    }
                }
            }
            val album = albumItems[sourcePosition(position)]
            val albumKey = MediaSortUtil.getAlbumKey(album)
            val mediaItems = album.mediaItems
            val isSelected = selection?.isSelected(albumKey) == true

            if (holder is AlbumListViewHolder) {
                holder.bind(album, isSelected)
                holder.showPinned(albumKey in pinnedKeys)
                holder.showFavorite(albumKey in favoriteKeys)
            } else if (holder is AlbumViewHolder) {
                holder.setAlbumKey(albumKey)
                holder.showPinned(albumKey in pinnedKeys)
                holder.showFavorite(albumKey in favoriteKeys)
                holder.setThumbnails(mediaItems, row.snapshot.previews)
                holder.setName(album.name)
                holder.setNrItems(album.mediaCount)
                holder.setMediaTypeCounts(album)
                holder.showSelectionOverlay(isSelected)
            }
            bindBadges(holder, album)

            // The play button shows only when onAlbumPlay is set. It is disabled and dimmed to 40%
            // for an album without media.
            val playButton = if (holder is AlbumListViewHolder) holder.albumPlayButton
            else holder.itemView.findViewById<View>(R.id.musicAlbumPlay)
            playButton?.apply {
                isVisible = onAlbumPlay != null
                isEnabled = album.mediaItems.isNotEmpty()
                alpha = if (isEnabled) 1f else 0.4f
                contentDescription = "Play ${album.name}"
                setOnClickListener { onAlbumPlay?.invoke(album) }
            }
            // Track actions are first reset to their defaults so a reused holder keeps nothing
            // from its previous album, then the external callback may rebind them.
            if (holder is AlbumListViewHolder) {
                holder.bindTrackActions(album, false, false, null, null, null)
                bindTrackActions?.invoke(holder, album)
            }
            // Albums under the cloud prefix are left out of toggling, long-press ranges and range
            // clicks.
            val streamAlbum = album.folderPath?.startsWith("jg-cloud/") == true
            val selectAlbum = {
                if (collectionInteractive && !streamAlbum) selection?.toggle(albumKey)
            }
            if (holder is AlbumViewHolder) {
                holder.showSelectionCircle(
                    alwaysShowSelection || selection?.hasSelection() == true,
                    isSelected
                )
                holder.setOnSelectionCircleClick(selectAlbum)
            } else if (holder is AlbumListViewHolder) {
                holder.showSelectionCircle(
                    alwaysShowSelection || selection?.hasSelection() == true,
                    isSelected
                )
                holder.setOnSelectionCircleClick(selectAlbum)
            }

            val expandViewer = { openAlbum(holder) }
            if (holder is AlbumViewHolder) holder.setOnExpandViewerClick(expandViewer)
            else if (holder is AlbumListViewHolder) holder.setOnExpandViewerClick(expandViewer)
            holder.itemView.setOnLongClickListener {
                if (collectionInteractive && !streamAlbum) selection?.startRange(albumKey)
                true
            }
            // The album is looked up again at click time through positionOf, because the captured
            // position may be stale after later list changes. The range covers local albums in
            // display-row order.
            holder.itemView.setOnClickListener {
                if (!collectionInteractive) return@setOnClickListener
                if (selection?.hasSelection() == true) {
                    if (streamAlbum) return@setOnClickListener
                    val clickedAlbum =
                        albumItems.getOrNull(sourcePosition(positionOf(holder)))
                            ?: return@setOnClickListener
                    val clickedKey = MediaSortUtil.getAlbumKey(clickedAlbum)
                    val localKeys =
                        albumRows.mapNotNull { albumItems.getOrNull(it.albumIndex) }.mapNotNull {
                            if (it.folderPath?.startsWith("jg-cloud/") == true) {
                                null
                            } else {
                                MediaSortUtil.getAlbumKey(it)
                            }
                        }
                    selection?.selectRange(clickedKey, localKeys)
                } else {
                    openAlbum(holder)
                }
            }
        }
        }
    }

    /**
     * Combines child folders and the folder's own albums, keeps the first entry per path (child
     * folders win), and sorts by lowercase name. The identities use the DisplayRow identity
     * format, so positionForDisplayIdentity can find the target row.
     */
    private fun folderShortcuts(
        model: LayoutSnapshot,
        folder: MediaPathTree.Folder
    ): List<PathHeaderViewHolder.FolderShortcut> =
        (
            folder.children.map {
                PathHeaderViewHolder.FolderShortcut(it.name, it.path, "path:${it.path}")
            } + folder.media.mapNotNull { albumIndex ->
                val album = model.albums.getOrNull(albumIndex)
                val path = album?.folderPath ?: return@mapNotNull null
                PathHeaderViewHolder.FolderShortcut(
                    album.name,
                    path,
                    "album:${MediaSortUtil.getAlbumKey(album)}"
                )
            }
            ).distinctBy { it.path }.sortedBy { it.name.lowercase() }

    /** Scrolls the shared collection, or else the attached grid, to [position]. */
    fun scrollTo(position: Int) {
        // A shared collection host handles the scroll when attached; otherwise the attached
        // RecyclerView scrolls.
        sharedScrollTo?.let { it(position); return }
        recycler?.scrollToPosition(position)
    }

    /**
     * The jump stays pending while the target row is not yet in the committed list. Without a
     * shared host, the local position is mapped into the RecyclerView's own adapter, and the jump
     * stays pending if that mapping fails.
     */
    private fun jumpToPendingSubfolder() {
        val identity = pendingSubfolderJump ?: return
        val local = positionForDisplayIdentity(identity)
        if (local < 0) return
        sharedScrollTo?.let {
            pendingSubfolderJump = null
            it(local)
            return
        }
        val view = recycler ?: return
        val absolute = GridAdapterRows.absolutePosition(view.adapter, this, local) ?: return
        pendingSubfolderJump = null
        (view.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(absolute, 0)
    }

    /**
     * Ignored while the collection is not interactive. An onAlbumClick callback takes priority;
     * otherwise the album's media goes into App.mediaItems and navigation receives the album name
     * and optional folder as arguments.
     */
    private fun openAlbum(holder: RecyclerView.ViewHolder) {
        if (!collectionInteractive) return
        val album = albumItems.getOrNull(sourcePosition(positionOf(holder))) ?: return
        onAlbumClick?.let { it(album, holder.itemView); return }
        App.mediaItems = album.mediaItems
        val args = Bundle()
        args.putString("albumNameKey", album.name)
        album.folderPath?.let { args.putString("albumFolderKey", it) }
        Navigation.findNavController(holder.itemView).navigate(
            R.id.action_albumsFragment_to_albumInfoFragment,
            args
        )
    }

    /**
     * A negative source marks an ad row; then header, track, list and grid are checked in that
     * order.
     */
    override fun getItemViewType(position: Int): Int {
        if (sharedWidth == null) ensureAdPositions()
        val row = adPositions.source(position)
        if (row < 0) return 192841
        if (albumRows[row].folder != null) return VIEW_TYPE_PATH_HEADER
        if (snapshot?.tracks == true) return VIEW_TYPE_MUSIC_TRACK
        return if (snapshot?.list == true) VIEW_TYPE_ALBUM_LIST else VIEW_TYPE_ALBUM
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        sharedHolders.remove(holder)
        super.onViewRecycled(holder)
        // An ad holder is offered to every ad source, because it may have come from any of them
        // after a placement switch.
        if (holder is GridNativeAds.Holder) {
            albumAds.recycle(holder)
            trackAds.recycle(holder)
            musicAlbumAds.recycle(holder)
            musicCategoryAds.values.forEach { it.recycle(holder) }
        }
        if (holder is MusicQueueUi.Row) holder.clearArtwork()
        if (holder is AlbumViewHolder) {
            holder.clearThumbnails(context)
            holder.clearIcPlay()
        }
        if (holder is AlbumListViewHolder) holder.clearThumbnail(context)
    }

    /**
     * recycler is set before the first rebuild so the column count comes from the grid's span
     * count. The span lookup takes per-position spans, indices and groups from the committed rows.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        artworkRecycler = recyclerView
        MusicCoverStore.prefs(recyclerView.context).registerOnSharedPreferenceChangeListener(artworkListener)
        super.onAttachedToRecyclerView(recyclerView)
        recycler = recyclerView
        recyclerView.addOnLayoutChangeListener(gridListener)
        adSignature = ""
        ensureAdPositions()
        arrivals.changes.observeForever(arrivalObserver)
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager
        if (layoutManager != null) {
            val fullSpan = { if (currentViewType == LibraryViewType.LIST) layoutManager.spanCount else 1 }
            fun spanGroup(position: Int): Int {
                // The rows are refreshed before answering, so the span group matches the current
                // inputs.
                ensureAdPositions()
                return adPositions.spanGroup(position)
            }
            layoutManager.spanSizeLookup = MediaSpanLookup(
                ::adSpanSize,
                {
                    // A uniform span applies only to the plain case of no tracks, no path layout
                    // and no active ads; otherwise null defers to the per-position spans.
                    if (!musicTracksMode && !pathLayout && (!showNativeAds || !ads.enabled)) fullSpan() else null
                },
                { position ->
                    adPositions.spanIndex(position).coerceAtMost((layoutManager.spanCount - 1).coerceAtLeast(0))
                },
                { position ->
                    spanGroup(position)
                }
            )
        }
    }

    /**
     * Selection and badge state may have changed while the view was off-screen, so the controls
     * are refreshed on each attach.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        bindSelectionControls(holder, positionOf(holder))
    }

    /**
     * Albums are counted in display order, skipping folder rows. visit receives the 1-based
     * ordinal: with albums A, B, C and keys {C}, visit gets count 3. The return value is the total
     * album count.
     */
    override fun visitSelectionPositions(
        keys: Set<String>,
        visit: (key: String, count: Int, adapterPosition: Int) -> Unit
    ): Int {
        var count = 0
        ensureAdPositions()
        albumRows.forEachIndexed { source, row ->
            val album = albumItems.getOrNull(row.albumIndex) ?: return@forEachIndexed
            count++
            val key = MediaSortUtil.getAlbumKey(album)
            if (key in keys) visit(key, count, adPositions.position(source))
        }
        return count
    }

    /**
     * An out-of-range position gives an empty identity.
     */
    override fun displayIdentity(position: Int): String = differ.currentList.getOrNull(position)?.identity.orEmpty()

    fun positionForDisplayIdentity(key: String): Int =
        differ.currentList.indexOfFirst { it.identity == key }

    /**
     * Updates only the pinned, favorite and selection visuals, which is cheaper than a full
     * onBindViewHolder call.
     */
    private fun bindSelectionControls(holder: RecyclerView.ViewHolder, position: Int) {
        val album = albumItems.getOrNull(sourcePosition(position)) ?: return
        val key = MediaSortUtil.getAlbumKey(album)
        val selected = selection?.isSelected(key) == true
        val selectionVisible = alwaysShowSelection || selection?.hasSelection() == true
        if (holder is MusicQueueUi.Row) {
            holder.showSelection(selectionVisible, selected) { selection?.toggle(key) }
        } else if (holder is AlbumViewHolder) {
            holder.showPinned(key in pinnedKeys)
            holder.showFavorite(key in favoriteKeys)
            holder.showSelectionOverlay(selected)
            holder.showSelectionCircle(selectionVisible, selected)
        } else if (holder is AlbumListViewHolder) {
            holder.showPinned(key in pinnedKeys)
            holder.showFavorite(key in favoriteKeys)
            holder.showSelectionOverlay(selected)
            holder.showSelectionCircle(selectionVisible, selected)
        }
    }

    override fun getItemCount(): Int = differ.currentList.size
    val albumCount: Int get() = albumItems.size
    val albums: List<Album> get() = albumItems.toList()

    /**
     * Returns an empty string when the position holds no album.
     */
    fun getAlbumKey(position: Int): String {
        val album = getAlbumForAdapterPosition(position)
        return album?.let { MediaSortUtil.getAlbumKey(it) } ?: ""
    }

    fun getAlbumForAdapterPosition(position: Int): Album? {
        if (position == RecyclerView.NO_POSITION) return null
        return albumItems.getOrNull(sourcePosition(position))
    }

    /**
     * The album index comes from the committed snapshot; the rows are then refreshed before the
     * index is mapped to its row and display position.
     */
    fun getAdapterPositionForAlbumKey(key: String): Int {
        val index = albumItems.indexOfFirst { MediaSortUtil.getAlbumKey(it) == key }
        if (index == -1) return RecyclerView.NO_POSITION
        ensureAdPositions()
        val source = albumRows
            .indexOfFirst { it.albumIndex == index }
        return adPositions.position(source)
    }

    /**
     * The override sets, when non-null, replace the stored favorites and pins.
     */
    private var pinnedKeys: Set<String> = emptySet()
    private var favoriteKeys: Set<String> = emptySet()
    var pinnedKeysOverride: Set<String>? = null
    var favoriteKeysOverride: Set<String>? = null
    /**
     * Visible controls are refreshed only when either set actually changed.
     */
    fun refreshBadges() {
        val newFavorites = favoriteKeysOverride
            ?: AlbumFavorites.keys(context)
        val newPins = pinnedKeysOverride
            ?: SettingsSharedPrefs.getPinnedAlbumKeys(context).toSet()
        val same = favoriteKeys == newFavorites && pinnedKeys == newPins
        favoriteKeys = newFavorites
        pinnedKeys = newPins
        if (!same) refreshSelectionControls()
    }

    /**
     * The caller's list is copied, so later changes to it do not reach the adapter. Badges are
     * refreshed first, before the rebuild.
     */
    fun submitList(newAlbums: List<Album>) {
        refreshBadges()
        requestedAlbums = newAlbums.toList()
        adSignature = ""
        ensureAdPositions()
    }

    /**
     * Rebinds external track actions on list holders from both shared mode and the attached
     * RecyclerView.
     */
    fun refreshTrackActions() {
        sharedHolders.keys.toList()
            .filterIsInstance<AlbumListViewHolder>()
            .forEach { holder ->
                getAlbumForAdapterPosition(positionOf(holder))?.let { album ->
                    bindTrackActions?.invoke(holder, album)
                }
            }
        recycler?.let { view ->
            for (i in 0 until view.childCount) {
                (view.getChildViewHolder(view.getChildAt(i)) as? AlbumListViewHolder)?.let { holder ->
                    getAlbumForAdapterPosition(holder.bindingAdapterPosition)?.let { album ->
                        bindTrackActions?.invoke(holder, album)
                    }
                }
            }
        }
    }
    fun refreshSelectionControls() {
        sharedHolders.keys.toList().forEach { holder ->
            bindSelectionControls(holder, positionOf(holder))
        }
        recycler?.let { view ->
            for (i in 0 until view.childCount) {
                val holder = view.getChildViewHolder(view.getChildAt(i))
                bindSelectionControls(holder, positionOf(holder))
            }
        }
    }

    /**
     * Forces a rebuild after the stored view type may have changed.
     */
    fun refreshViewType() {
        adSignature = ""
        ensureAdPositions()
    }

    /**
     * Forces a rebuild after the stored preview counts may have changed.
     */
    fun refreshPreviewCount() {
        adSignature = ""
        ensureAdPositions()
    }


    /**
     * A folder header row leaves albumIndex at -1; an album row leaves folder null.
     */
    private data class AlbumRow(val albumIndex: Int = -1, val folder: MediaPathTree.Folder? = null)

    /**
     * Only the grid view shows several previews; the count comes from the setting for the current
     * orientation.
     */
    private val albumPreviewCount get() = if (currentViewType != LibraryViewType.GRID) 1 else
        if (context.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) {
            SettingsSharedPrefs.getLandscapeAlbumPreviewCount(context)
        } else {
            SettingsSharedPrefs.getPortraitAlbumPreviewCount(context)
        }
}
