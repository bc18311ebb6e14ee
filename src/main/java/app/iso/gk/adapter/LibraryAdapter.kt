/*
 * Builds a flat list of display rows (media tiles, group headers, album tiles and ad slots) from
 * the submitted media and the grouping state, and serves RecyclerView from that list. Most input
 * changes end in rebuild: new media, collections, collection albums, the view type override, a
 * column change or an ads callback. rebuild recomputes the rows and section headings, bumps
 * collectionRevision and sends a full data change. Favourite badges and selection are rebound in
 * place through the PAYLOAD_BADGES and PAYLOAD_SELECTION payloads instead. Taps find their row at
 * the time they fire through positionOf, which also covers holders bound while an external
 * collection host is attached.
 */
package app.iso.gk.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumBinding
import app.iso.gk.databinding.CardMediaListBinding
import app.iso.gk.databinding.CardPathHeaderBinding
import app.iso.gk.databinding.CardPhotoBinding
import app.iso.gk.databinding.CardVideoBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.gallery.GalleryPagerActivity
import app.iso.gk.ui.mainnavigation.AndroidBrowseRows
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.DocumentViewerIntents
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.MusicQueue
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridAdPositions
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.rebuildBrowseRows
import app.iso.gk.viewholder.AlbumViewHolder
import app.iso.gk.viewholder.MediaListViewHolder
import app.iso.gk.viewholder.PathHeaderViewHolder
import app.iso.gk.viewholder.PhotoViewHolder
import app.iso.gk.viewholder.VideoViewHolder
import java.util.WeakHashMap
import kotlin.random.Random

/**
 * The media grid of the library, search, opened albums, For You and the pickers: photo and video
 * tiles or list rows, with native ad rows in the library grid. Grouped layouts put header rows
 * before their items: the folder layout groups by folder, and the favourites grid by favourite
 * collection, where a header collapses its group and the album groups show albums.
 *
 * A tap opens the viewer over [currentList] (or hands the item to [onPickMedia]); while a
 * selection exists, taps toggle it.
 */
class LibraryAdapter(
    private val activity: Activity,
    private val fromFavorites: Boolean = false,
    private val settingsTarget: SettingsSortTarget = SettingsSortTarget.LIBRARY,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AndroidBrowseRows, SelectionPositionSource {

    /** A heading of the rows for the scroll title. */
    data class Section(val name: String, val count: Int)

    /**
     * Each row carries an identity string, which feeds getItemId and the identity lookups, and a
     * span that is either a column count or FULL for a whole-width row.
     */
    private sealed class Row(val identity: String, val span: Int)
    /**
     * index is the item's position in currentList, kept so the viewers and
     * getAdapterPositionForMediaIndex can map a row back; the identity combines id and uri.
     */
    private class MediaRow(val index: Int, val item: MediaItemObj) : Row("media:${item.id}:${item.uri}", 1)
    /**
     * key is the collection id in the favourites grid or the folder path in the folder layout;
     * collection tells the two apart for tap and long-press handling.
     */
    private class HeaderRow(val key: String, val name: String, val count: Int, val collapsed: Boolean, val collection: Boolean) :
        Row("header:$key", FULL)
    /**
     * Identified by folder path, falling back to the album name when the album has none.
     */
    private class AlbumRow(val album: Album) : Row("album:${album.folderPath ?: album.name}", 1)
    /**
     * slot names the ad for GridNativeAds; span comes from the browse placement.
     */
    private class AdRow(val slot: Int, span: Int) : Row("ad:$slot", span)

    /**
     * Copy of the last submitted list; MediaRow.index points into it, and the viewers, music queue
     * and month counts read it.
     */
    var currentList: List<MediaItemObj> = emptyList()
        private set
    /**
     * Replacing the selection store rebinds every row's selection controls, so no tile keeps the
     * old store's state.
     */
    var selection: GallerySelection? = null
        set(value) {
            field = value
            refreshMultiSelectControls()
        }
    /**
     * An explicit layout that wins over the saved setting for settingsTarget; setting the same
     * value again does nothing, and any other value rebuilds the rows.
     */
    var viewTypeOverride: LibraryViewType? = null
        set(value) {
            if (field == value) return
            field = value
            rebuild()
        }
    /**
     * When set, the adapter acts as a picker: taps hand the item here instead of opening a viewer,
     * long presses don't select, and no ad rows are placed.
     */
    var onPickMedia: ((MediaItemObj) -> Unit)? = null
    /**
     * Called with the collection id and the collapsed state the header should take next.
     */
    var onCollectionToggle: ((String, Boolean) -> Unit)? = null
    var onCollectionManage: (() -> Unit)? = null
    var onCollectionAlbumOpen: ((Album) -> Unit)? = null

    /**
     * Rows rebuilt by rebuild; every adapter position is an index into this list.
     */
    private var rows: List<Row> = emptyList()
    /**
     * Pairs of the position where a section starts and its heading, in ascending position order,
     * as sectionAtAdapterPosition expects.
     */
    private var sections: List<Pair<Int, Section>> = emptyList()
    private var favoriteIds: Set<Long> = emptySet()
    /**
     * PinStore identities as of the last submitList, matched against MediaArrivals.identity for
     * the pin badge and the pinned group.
     */
    private var pinned: Set<String> = emptySet()
    /**
     * Non-null switches the favourites grid to the grouped layout in rebuild.
     */
    private var collections: List<FavoriteCollection>? = null
    private var collectionsFiltered = false
    private var collectionAlbums: Map<String, List<Album>> = emptyMap()
    /**
     * Folders collapsed in the folder layout; header taps toggle them and they survive rebuilds.
     */
    private var collapsedFolders = mutableSetOf<String>()
    /**
     * When false, taps on tiles, headers and albums are ignored.
     */
    private var interactive = true
    private var recycler: RecyclerView? = null
    /**
     * Non-null only while a collection host is attached, and 0 until updateCollectionGeometry
     * gives a width; while non-null, bound holders are recorded in sharedHolders.
     */
    private var sharedWidth: Int? = null
    /**
     * Compose state so composition sees column changes; used as the span when no grid layout
     * manager is attached.
     */
    private var sharedColumns by mutableIntStateOf(3)
    /**
     * Bound position and row identity per holder in host mode, so positionOf can find the row
     * without a RecyclerView binding position; weak keys let dropped holders go.
     */
    private val sharedHolders = WeakHashMap<RecyclerView.ViewHolder, Pair<Int, String>>()
    /**
     * Counts rebuilds as Compose state, so readers recompose when the rows change.
     */
    override var collectionRevision: Int by mutableIntStateOf(0)
        private set
    private var scrollHost: View? = null
    /**
     * Fixed per adapter, so ad placement stays the same across rebuilds of this instance.
     */
    private val adSeed = Random.nextInt()
    /**
     * Targets without a placement of their own share the library placement.
     */
    private val placement = when (settingsTarget) {
        SettingsSortTarget.OPENED_ALBUM -> AdPlacement.OPENED_ALBUM
        SettingsSortTarget.RECYCLE_BIN -> AdPlacement.TRASH
        SettingsSortTarget.FAVORITES -> AdPlacement.FAVORITES
        else -> AdPlacement.LIBRARY
    }
    /**
     * Each callback from GridNativeAds rebuilds the rows, so the ad rows follow the ads' current
     * state.
     */
    private val ads = GridNativeAds(activity, placement) { rebuild() }
    // Pickers show no ads.
    private val showAds get() = onPickMedia == null && ads.enabled

    /**
     * Read on every use, so a changed setting shows on the next rebuild or bind.
     */
    private val viewType get() = viewTypeOverride ?: SettingsSharedPrefs.getLibraryViewType(settingsTarget, activity)

    /** Columns of the grid this adapter fills. */
    val span: Int get() = (recycler?.layoutManager as? GridLayoutManager)?.spanCount ?: sharedColumns
    /**
     * List layout always uses one column; a 4-column grid in list mode gives 1.
     */
    internal val displayColumns: Int get() = if (viewType == LibraryViewType.LIST) 1 else span

    init {
        // Stable ids come from the row identities, letting RecyclerView keep holders across the
        // full refresh that rebuild sends.
        setHasStableIds(true)
    }

    fun submitList(items: List<MediaItemObj>) {
        // A copy, so later changes to the caller's list don't reach the rows.
        currentList = items.toList()
        // Pins are reread at each submit and not observed between submits.
        pinned = PinStore.media(activity).toSet()
        rebuild()
    }

    /**
     * Only the badges depend on favourite ids here, so rows are rebound with a payload instead of
     * rebuilt.
     */
    fun setFavoriteIds(ids: Set<Long>) {
        favoriteIds = ids.toSet()
        notifyItemRangeChanged(0, itemCount, PAYLOAD_BADGES)
    }

    /**
     * Doesn't rebind; the flag is checked when a tap or press happens.
     */
    fun setCollectionInteractive(enabled: Boolean) {
        interactive = enabled
    }

    /** Groups the favourites under [collections]; a [filtered] view hides empty groups. */
    fun setFavoriteCollections(collections: List<FavoriteCollection>, filtered: Boolean, favoriteIds: Set<Long>) {
        this.collections = collections
        collectionsFiltered = filtered
        this.favoriteIds = favoriteIds.toSet()
        rebuild()
    }

    /** Albums shown in the album groups of the favourites grid, by group id. */
    fun setCollectionAlbums(albums: Map<String, List<Album>>) {
        collectionAlbums = albums
        rebuild()
    }

    fun releaseNativeAds() = ads.close()

    /** Rebinds every row's selection circle and overlay. */
    fun refreshMultiSelectControls() = notifyItemRangeChanged(0, itemCount, PAYLOAD_SELECTION)

    /**
     * Returns the heading of the last section starting at or before position. With sections at 0
     * and 12, position 15 gives the second; negative positions give null.
     */
    fun sectionAtAdapterPosition(position: Int): Section? {
        if (position < 0) return null
        return sections.lastOrNull { it.first <= position }?.second
    }

    fun getMediaForAdapterPosition(position: Int): MediaItemObj? = (rows.getOrNull(position) as? MediaRow)?.item

    /**
     * Linear search; NO_POSITION when the item isn't shown, for example inside a collapsed group.
     */
    fun getAdapterPositionForMediaIndex(index: Int): Int =
        rows.indexOfFirst { it is MediaRow && it.index == index }.takeIf { it >= 0 } ?: RecyclerView.NO_POSITION

    /**
     * Describes each row for the shared ad positioning: ad rows by slot, others by their own
     * position, with FULL spans turned into displayColumns.
     */
    override fun displayRows(): List<GridAdPositions.Row> = rows.mapIndexed { position, row ->
        when (row) {
            is AdRow -> GridAdPositions.Row(slot = row.slot, span = row.span)
            else -> GridAdPositions.Row(source = position, span = if (row.span == FULL) displayColumns else row.span)
        }
    }

    /**
     * Every row identity has a prefix, so a position outside the rows gives an identity that
     * matches no row.
     */
    override fun displayIdentity(position: Int): Any = rows.getOrNull(position)?.identity ?: ""

    /**
     * Returns -1 when no row has that identity.
     */
    fun positionForDisplayIdentity(key: Any): Int = rows.indexOfFirst { it.identity == key }

    /**
     * Only media rows are counted; headers, albums and ads are skipped, and the total is returned.
     */
    override fun visitSelectionPositions(keys: Set<String>, visit: (path: String, position: Int, duration: Int) -> Unit): Int {
        var count = 0
        rows.forEachIndexed { position, row ->
            if (row !is MediaRow) return@forEachIndexed
            count++
            val key = row.item.id.toString()
            if (key in keys) visit(key, count, position)
        }
        return count
    }

    /**
     * Hands scrolling to an external host. A width of 0 means not yet measured, so
     * collectionHeight falls back to the recycler's width.
     */
    internal fun attachCollection(host: View) {
        scrollHost = host
        sharedWidth = 0
    }

    /**
     * Only a column change rebuilds, because ad placement and FULL spans depend on displayColumns;
     * a width change alone only affects collectionHeight.
     */
    internal fun updateCollectionGeometry(width: Int, columns: Int) {
        sharedWidth = width
        if (sharedColumns != columns) {
            sharedColumns = columns
            rebuild()
        }
    }

    /**
     * Ends host mode: the next binds no longer record holders, and the ads are released.
     */
    internal fun detachCollection() {
        scrollHost = null
        sharedWidth = null
        releaseNativeAds()
    }

    /** Scrolls the attached grid to [position]. */
    fun scrollTo(position: Int) {
        recycler?.scrollToPosition(position)
    }

    override val collectionCount: Int get() = itemCount
    override val collectionContentCount: Int get() = currentList.size

    /**
     * Square cell height: width over columns, at least 1. 1080 px over 3 columns gives 360; list
     * layout gives the full width; with no width known the result is 1.
     */
    override fun collectionHeight(position: Int): Int {
        val width = sharedWidth?.takeIf { it > 0 } ?: recycler?.width ?: 0
        return (width / displayColumns.coerceAtLeast(1)).coerceAtLeast(1)
    }

    override fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int) = bindSelection(holder, position)

    /**
     * Picks one of three layouts: grouped favourites when this is the favourites grid with
     * collections set, folder groups for the PATH view type, otherwise a flat grid with ad rows
     * and month sections.
     */
    private fun rebuild() {
        val built = ArrayList<Row>()
        val headings = ArrayList<Pair<Int, Section>>()
        val grouped = collections
        when {
            // Each collection gives a header, then its albums and member media unless it is
            // collapsed; a collapsed header still shows its full count.
            fromFavorites && grouped != null -> for (collection in grouped) {
                val albums = collectionAlbums[collection.id].orEmpty()
                // An item can sit in several groups: an audio item with a collection id shows
                // under that collection and under music, and under pinned too if pinned.
                val members = currentList.withIndex().filter { (_, item) -> inCollection(item, collection.id) }
                val count = members.size + albums.size
                // Empty groups are dropped in a filtered view, and empty system groups always;
                // other empty groups stay as bare headers.
                if (count == 0 && (collectionsFiltered || collection.id.startsWith("system:"))) continue
                headings += built.size to Section(collection.name, count)
                built += HeaderRow(collection.id, collection.name, count, collection.collapsed, true)
                if (collection.collapsed) continue
                albums.forEach { built += AlbumRow(it) }
                members.forEach { (index, item) -> built += MediaRow(index, item) }
            }
            // Groups by folder path, or folder name when the path is null, in order of first
            // appearance; the heading is the last path segment, or the whole key when that segment
            // is empty, so "/sdcard/DCIM/Camera" shows "Camera".
            viewType == LibraryViewType.PATH -> currentList.withIndex()
                .groupBy { it.value.folderPath ?: it.value.folderName.orEmpty() }
                .forEach { (folder, members) ->
                    val collapsed = folder in collapsedFolders
                    headings += built.size to Section(folder.substringAfterLast('/').ifEmpty { folder }, members.size)
                    built += HeaderRow(folder, folder.substringAfterLast('/').ifEmpty { folder }, members.size, collapsed, false)
                    if (!collapsed) members.forEach { (index, item) -> built += MediaRow(index, item) }
                }
            else -> {
                // Each MediaRow takes its currentList index before ads are interleaved.
                val media = currentList.mapIndexed { index, item -> MediaRow(index, item) }
                // Ad rows go between the tiles as the shared browse placement decides.
                val positions = GridAdPositions().apply {
                    rebuildBrowseRows(media.size, displayColumns, adSeed, showAds, ads.omitted, viewType == LibraryViewType.LIST) { 1 }
                }
                // Placed rows with a negative source are ad slots; any other source indexes into
                // media.
                positions.rows.forEach { row ->
                    built += if (row.source < 0) AdRow(row.slot, row.span) else media[row.source]
                }
                // The scroll title follows the month of the tiles.
                var month: String? = null
                // A section starts at each change of monthYear along the rows, and its count
                // covers the whole of currentList for that month, so a month appearing in two runs
                // shows its full count in both.
                built.forEachIndexed { position, row ->
                    val item = (row as? MediaRow)?.item ?: return@forEachIndexed
                    if (item.monthYear != month) {
                        month = item.monthYear
                        headings += position to Section(item.monthYear, currentList.count { it.monthYear == item.monthYear })
                    }
                }
            }
        }
        rows = built
        sections = headings
        // Signals hosts reading collectionRevision that the rows changed.
        collectionRevision++
        (recycler?.layoutManager as? GridLayoutManager)?.spanSizeLookup?.invalidateSpanIndexCache()
        notifyDataSetChanged()
    }

    /**
     * An id of "" matches non-audio items with no collection id; system:albums never matches
     * media, since that group shows only its albums.
     */
    private fun inCollection(item: MediaItemObj, id: String): Boolean = when (id) {
        "" -> item.favoriteCollectionId.isNullOrEmpty() && !item.isAudio
        "system:music" -> item.isAudio
        "system:pinned" -> MediaArrivals.identity(item) in pinned
        "system:albums" -> false
        else -> item.favoriteCollectionId == id
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The hash of the row identity, so an item keeps its id across rebuilds and position changes.
     */
    override fun getItemId(position: Int): Long = rows[position].identity.hashCode().toLong()

    /**
     * In list layout every media row takes the list type, so photo and video holders appear only
     * in grid layouts.
     */
    override fun getItemViewType(position: Int): Int = when (val row = rows[position]) {
        is AdRow -> TYPE_AD
        is HeaderRow -> TYPE_HEADER
        is AlbumRow -> TYPE_ALBUM
        is MediaRow -> when {
            viewType == LibraryViewType.LIST -> TYPE_LIST
            row.item.isVideo -> TYPE_VIDEO
            else -> TYPE_PHOTO
        }
    }

    /**
     * The viewType parameter shadows the property here; it is the row type from getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_AD -> ads.create(parent)
            TYPE_HEADER -> PathHeaderViewHolder(CardPathHeaderBinding.inflate(inflater, parent, false))
            TYPE_ALBUM -> AlbumViewHolder(CardAlbumBinding.inflate(inflater, parent, false))
            TYPE_LIST -> MediaListViewHolder(CardMediaListBinding.inflate(inflater, parent, false))
            TYPE_VIDEO -> VideoViewHolder(CardVideoBinding.inflate(inflater, parent, false))
            else -> PhotoViewHolder(CardPhotoBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * Empty payloads mean a full bind; otherwise badges are rebound only for their payload, while
     * selection is rebound for every payload.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) return onBindViewHolder(holder, position)
        if (PAYLOAD_BADGES in payloads) bindBadges(holder, position)
        bindSelection(holder, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions outside the rows bind nothing.
        when (val row = rows.getOrNull(position) ?: return) {
            is AdRow -> ads.bind(holder as GridNativeAds.Holder, row.slot, displayColumns >= 3 || viewType == LibraryViewType.LIST,
                collectionHeight(position), viewType == LibraryViewType.LIST)
            is HeaderRow -> bindHeader(holder as PathHeaderViewHolder, row)
            is AlbumRow -> (holder as AlbumViewHolder).apply {
                setName(row.album.name)
                setNrItems(row.album.mediaItems.size)
                setThumbnails(row.album.mediaItems, 1)
                // interactive is read when the tap happens, not at bind time.
                itemView.setOnClickListener { if (interactive) onCollectionAlbumOpen?.invoke(row.album) }
            }
            is MediaRow -> {
                val item = row.item
                // In host mode, records which row this holder shows so positionOf can resolve it
                // later.
                if (sharedWidth != null) sharedHolders[holder] = position to row.identity
                when (holder) {
                    is PhotoViewHolder -> holder.apply { setMediaId(item.id.toString()); setThumbnail(item) }
                    is VideoViewHolder -> holder.apply { setMediaId(item.id.toString()); setThumbnail(item); setDuration(item.duration) }
                    is MediaListViewHolder -> holder.bind(item, selection?.isSelected(item.id.toString()) == true, item.id in favoriteIds)
                }
                holder.itemView.setTag(R.id.viewerFavoritesSource, fromFavorites)
                // The listeners look up their row when they fire, not from this bind's position,
                // so they stay correct after rows shift.
                holder.itemView.setOnClickListener { tap(holder) }
                holder.itemView.setOnLongClickListener { press(holder) }
                when (holder) {
                    is PhotoViewHolder -> { holder.setOnSelectionCircleClick { toggle(holder) }; holder.setOnExpandViewerClick { open(holder) } }
                    is VideoViewHolder -> { holder.setOnSelectionCircleClick { toggle(holder) }; holder.setOnExpandViewerClick { open(holder) } }
                    is MediaListViewHolder -> { holder.setOnSelectionCircleClick { toggle(holder) }; holder.setOnExpandViewerClick { open(holder) } }
                }
                // The same helpers serve the payload path, so full and partial binds draw badges
                // and selection alike.
                bindBadges(holder, position)
                bindSelection(holder, position)
            }
        }
    }

    /**
     * Collection headers ask the host to collapse or expand through onCollectionToggle and change
     * only when new collections arrive; folder headers toggle collapsedFolders here and rebuild at
     * once.
     */
    private fun bindHeader(holder: PathHeaderViewHolder, row: HeaderRow) {
        holder.bind(row.name, row.count, row.collapsed, fullPath = if (row.collection) null else row.key) {
            if (!interactive) return@bind
            if (row.collection) onCollectionToggle?.invoke(row.key, !row.collapsed)
            else {
                // remove returns false when the folder was expanded, so it is added to collapse
                // it; otherwise removing it expands it.
                if (!collapsedFolders.remove(row.key)) collapsedFolders += row.key
                rebuild()
            }
        }
        // The long press counts as handled only when a manage callback is set.
        if (row.collection) holder.itemView.setOnLongClickListener { onCollectionManage?.invoke(); onCollectionManage != null }
    }

    private fun bindBadges(holder: RecyclerView.ViewHolder, position: Int) {
        val item = (rows.getOrNull(position) as? MediaRow)?.item ?: return
        val favorite = item.id in favoriteIds
        val pin = MediaArrivals.identity(item) in pinned
        when (holder) {
            is PhotoViewHolder -> { holder.showFavoriteIndicator(favorite); holder.showMediaBadges(false, false, pin) }
            is VideoViewHolder -> { holder.showFavoriteIndicator(favorite); holder.showMediaBadges(false, false, pin) }
            is MediaListViewHolder -> { holder.showFavoriteIndicator(favorite); holder.showMediaBadges(false, false, pin) }
        }
    }

    /**
     * While anything is selected, circles show on every tile; the overlay marks only the checked
     * ones.
     */
    private fun bindSelection(holder: RecyclerView.ViewHolder, position: Int) {
        val item = (rows.getOrNull(position) as? MediaRow)?.item ?: return
        val store = selection
        val active = store?.hasSelection() == true
        val checked = store?.isSelected(item.id.toString()) == true
        when (holder) {
            is PhotoViewHolder -> { holder.showSelectionCircle(active, checked); holder.showSelectionOverlay(checked) }
            is VideoViewHolder -> { holder.showSelectionCircle(active, checked); holder.showSelectionOverlay(checked) }
            is MediaListViewHolder -> { holder.showSelectionCircle(active, checked); holder.showSelectionOverlay(checked) }
        }
    }

    /**
     * Outside host mode this is the binding position. In host mode the recorded position is used
     * while it still holds the recorded identity; after a rebuild moved the row it is found by
     * identity, giving -1 if it's gone, which rowOf turns into null.
     */
    private fun positionOf(holder: RecyclerView.ViewHolder): Int {
        val identity = sharedHolders[holder] ?: return holder.bindingAdapterPosition
        return if (displayIdentity(identity.first) == identity.second) identity.first else positionForDisplayIdentity(identity.second)
    }

    private fun rowOf(holder: RecyclerView.ViewHolder): MediaRow? =
        rows.getOrNull(positionOf(holder)) as? MediaRow

    /**
     * While anything is selected a tap toggles; otherwise it opens or picks.
     */
    private fun tap(holder: RecyclerView.ViewHolder) {
        if (!interactive) return
        val row = rowOf(holder) ?: return
        if (selection?.hasSelection() == true) toggle(holder) else open(holder, row)
    }

    /**
     * A long press selects only when a store exists, taps are enabled and this isn't a picker;
     * returning false leaves the press unhandled.
     */
    private fun press(holder: RecyclerView.ViewHolder): Boolean {
        val store = selection ?: return false
        if (!interactive || onPickMedia != null) return false
        val row = rowOf(holder) ?: return false
        store.toggle(row.item.id.toString())
        return true
    }

    /**
     * Used by the selection circles as well as taps; unlike tap it doesn't check interactive.
     */
    private fun toggle(holder: RecyclerView.ViewHolder) {
        val row = rowOf(holder) ?: return
        selection?.toggle(row.item.id.toString())
    }

    /**
     * The circle and expand buttons resolve the row here; tap passes the row it already found.
     */
    private fun open(holder: RecyclerView.ViewHolder, row: MediaRow? = rowOf(holder)) {
        val item = row?.item ?: return
        // A picker receives the item and nothing opens.
        onPickMedia?.let { pick -> pick(item); return }
        // Inside the viewer's browser panes the item opens in a pane of that viewer.
        if ((activity as? VideoPlayerActivity)?.openFromBrowser(currentList, row.index, holder.itemView) == true) return
        // Audio opens the player with a queue of every audio item in currentList starting at the
        // tapped song; documents get their own viewer; all else opens a viewer over the photos and
        // videos.
        when {
            item.isAudio -> {
                val songs = currentList.filter { it.isAudio }
                MusicQueue.items = songs
                activity.startActivity(Intent(activity, MusicPlayerActivity::class.java)
                    .putExtra("queueIndex", songs.indexOf(item)).putExtra("MediaKey", item))
            }
            DocumentViewerIntents.isDocument(item) -> activity.startActivity(DocumentViewerIntents.create(activity, item))
            else -> {
                // The viewers page through the photos and videos around the tapped one.
                val visual = currentList.filter { it.isImage || it.isVideo }
                App.mediaItems = visual
                // Set before the viewer starts; an item missing from the filtered list falls back
                // to position 0.
                LibraryFragment.currentPosition = visual.indexOf(item).coerceAtLeast(0)
                val viewer = if (item.isVideo) VideoPlayerActivity::class.java else GalleryPagerActivity::class.java
                activity.startActivity(Intent(activity, viewer).putExtra("viewer.fromFavorites", fromFavorites))
            }
        }
    }

    /**
     * Drops the host-mode record and frees thumbnails or the ad view, so a reused holder shows
     * nothing stale.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        sharedHolders.remove(holder)
        when (holder) {
            is GridNativeAds.Holder -> ads.recycle(holder)
            is PhotoViewHolder -> holder.clearThumbnail(activity)
            is VideoViewHolder -> holder.clearThumbnail(activity)
            is MediaListViewHolder -> holder.clearThumbnail(activity)
            is AlbumViewHolder -> holder.clearThumbnails(activity)
        }
    }

    /**
     * FULL rows and every row in list layout span the whole width, others their span capped at the
     * column count; unknown positions take 1.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recycler = recyclerView
        (recyclerView.layoutManager as? GridLayoutManager)?.let { grid ->
            grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val row = rows.getOrNull(position) ?: return 1
                    return if (row.span == FULL || viewType == LibraryViewType.LIST) grid.spanCount else row.span.coerceAtMost(grid.spanCount)
                }
            }
        }
    }

    /**
     * Ads are released when the grid detaches, as in detachCollection.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        releaseNativeAds()
        recycler = null
    }

    private companion object {
        /**
         * Marks a whole-width row; it is resolved against the grid's span count when sizes are
         * asked.
         */
        const val FULL = -1
        const val TYPE_PHOTO = 0
        const val TYPE_VIDEO = 1
        const val TYPE_LIST = 2
        const val TYPE_HEADER = 3
        const val TYPE_ALBUM = 4
        const val TYPE_AD = 192842
        /**
         * Payload keys for partial rebinds; any payload also rebinds selection.
         */
        const val PAYLOAD_BADGES = "badges"
        const val PAYLOAD_SELECTION = "selection"
    }
}
