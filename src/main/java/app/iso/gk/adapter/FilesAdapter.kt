/*
 * Shows a file browser's entries in a RecyclerView as list rows or grid tiles, mixed with spacer
 * rows and native ad rows. submitList precomputes per-entry data that lines up index for index
 * with the entries: directory flags, folder group keys and scroll headings. rebuild then combines
 * that data with view geometry, per-folder layout preferences and ad state into one immutable
 * Snapshot. The AsyncListDiffer publishes one Row per display position, and every Row points at
 * that same snapshot, so span lookups, heights, headings and focus all read from it. The adapter
 * runs either inside a RecyclerView or against a host view given to attachCollection, and
 * detaching cancels thumbnail coroutines, closes ads and unregisters the preference listener.
 */
package app.iso.gk.adapter

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.isVisible
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumBinding
import app.iso.gk.databinding.CardAlbumListBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.custom.RecyclerViewScale
import app.iso.gk.ui.mainnavigation.AndroidBrowseRows
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.DocumentKind
import app.iso.gk.utils.ExternalStorageColors
import app.iso.gk.utils.FileBrowser.Entry
import app.iso.gk.utils.FilesFolderLayouts
import app.iso.gk.utils.FolderGridLayout
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridAdPositions
import app.iso.gk.utils.GroupScrollTitle
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSpanLookup
import app.iso.gk.utils.MediaTypeSupport
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.StorageLocationBadge
import app.iso.gk.utils.setMediaThumbnail
import app.iso.gk.viewholder.AlbumViewHolder
import app.obvoto.shared.controls.FileSummaryPart
import com.bumptech.glide.Glide
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.min
import kotlin.random.Random

/**
 * Row taps call open, or extend the selection while one exists; icon taps on directories call
 * expand; the per-row plus button calls create.
 */
class FilesAdapter(
    private val selection: GallerySelection,
    private val open: (Entry) -> Unit,
    private val expand: (Entry) -> Unit,
    private val create: (Entry) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SelectionPositionSource, AndroidBrowseRows {
    /**
     * Called by a row's arrow button; while null, tapping the arrow does nothing.
     */
    var onItemActions: ((Entry) -> Unit)? = null
    /**
     * The open folder's path, with null meaning the home view of storage roots; null also selects
     * the FILES_HOME ad placement, turns off thumbnails and turns off per-folder layouts in
     * rebuild.
     */
    private var location: String? = null
    /**
     * Path to scroll to and highlight after the next committed list; focusRequested clears it once
     * a display position for it is found.
     */
    var focusPath: String? = null
    /**
     * When set, focusRequested hands the position to this callback instead of scrolling and
     * highlighting in the RecyclerView itself.
     */
    internal var onFocusPosition: ((Int) -> Unit)? = null
    /**
     * Invoked after a commit whose location differs from the previously committed one; the very
     * first commit never triggers it.
     */
    internal var onLocationCommitted: (() -> Unit)? = null
    /**
     * Together with committedPath, tells the first commit apart from a real location change, since
     * null is itself a valid committed location.
     */
    private var hasCommittedLocation = false
    private var committedPath: String? = null
    /**
     * While true, rebuild returns at once, so that setLocation, configure and submitList inside
     * submitLocation lead to a single rebuild.
     */
    private var updatingLocation = false
    /**
     * Created lazily by ensureAds for the current adPlacement, and closed and recreated whenever
     * the location changes.
     */
    private var nativeAds: GridNativeAds? = null
    /**
     * Supplies context and density when no RecyclerView is attached, as used by Compose callers
     * through attachCollection.
     */
    private var hostView: View? = null
    /**
     * Width reported by updateCollectionGeometry; it is used in place of the recycler's width when
     * no recycler is attached.
     */
    private var collectionWidth = 0
    private var collectionLandscape = false
    private var recycler: RecyclerView? = null
    /**
     * Memo of the last rebuild inputs; rebuild skips its work when the entries are the same list
     * instance and the options are equal. Detach resets it to null, so the next rebuild always
     * resubmits.
     */
    private var previousOptions: Options? = null
    private var previousEntries: List<Entry>? = null

    /**
     * View type for spacer rows, kept apart from 0 (list row), 1 (grid tile) and the ad row type.
     */
    private val spacerType = -190332
    /**
     * Rows keep their identity by key (entry path, SpacerKey or AdKey), so a file that moves
     * between positions animates as a move instead of being rebound.
     */
    private val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<Row>() {
        override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem.key == newItem.key

        // Includes the snapshot's location, so a row whose key is the same in two folders is still
        // treated as changed and is rebound.
        override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean =
            oldItem.entry == newItem.entry &&
                oldItem.placement == newItem.placement &&
                oldItem.style == newItem.style &&
                oldItem.height == newItem.height &&
                oldItem.snapshot.location == newItem.snapshot.location
    }).apply {
        // MediaSpanLookup reads spans from the new snapshot, so the span index caches must be
        // dropped on every commit, or the grid would place rows by stale spans.
        addListListener { _, _ ->
            (recycler?.layoutManager as? GridLayoutManager)
                ?.let { grid ->
                    grid.spanSizeLookup?.invalidateSpanIndexCache()
                    grid.spanSizeLookup?.invalidateSpanGroupIndexCache()
                }
        }
    }

    /**
     * Read at bind time by the arrow button and long-press; a change only bumps
     * collectionRevision, which makes observers redraw.
     */
    var allowSelection = true
        set(value) {
            // Bumping only on a real change avoids redundant redraws of observers when the same
            // value is set again.
            if (field != value) {
                field = value
                collectionRevision = collectionRevision + 1
            }
        }
    /**
     * Copy of the last submitted entries. rebuild compares it by reference, so each submitList
     * counts as new input even when its contents are equal.
     */
    private var requested = emptyList<Entry>()
    /**
     * One heading per entry, in the same order as requested.
     */
    private var headings = emptyList<GroupScrollTitle.Heading>()
    /**
     * Folder group key per entry. Equal keys share one String instance through the interning map
     * in submitList.
     */
    private var entryGroups = emptyList<String>()
    private var directories = emptyList<Boolean>()
    private var storageNames = emptyMap<String, String>()
    /**
     * Chosen once for each adapter instance; rebuild mixes it with the location hash, so ad slots
     * stay put across rebuilds of a folder.
     */
    private val seed = Random.nextInt()
    private var collectionColumns = 1
    /**
     * Compose-observable counter, bumped after every committed list and on each change of
     * allowSelection.
     */
    override var collectionRevision by mutableIntStateOf(0)
        private set
    /**
     * Rebuilds when any per-folder layout key (prefix "filesFolderLayout:") or either FILES
     * span-count key changes in the "Settings" preferences.
     */
    private val folderPreferences = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key?.startsWith("filesFolderLayout:") == true ||
            key == SettingsSharedPrefs.portraitSpanCountPrefKey(SettingsSortTarget.FILES) ||
            key == SettingsSharedPrefs.landscapeSpanCountPrefKey(SettingsSortTarget.FILES)
        ) rebuild()
    }
    /**
     * Rebuilds on every layout pass of the recycler; the options memo in rebuild turns a pass with
     * unchanged width and columns into a no-op.
     */
    private val geometry = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> rebuild() }

    init {
        // Lists arrive asynchronously, so scroll state is only restored once a non-empty list is
        // present; restoring into an empty adapter would lose the position.
        setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY)
    }

    var layout: LibraryViewType = LibraryViewType.LIST
        set(value) {
            // Rebuilds only on a real change.
            if (field == value) return
            field = value
            rebuild()
        }
    /**
     * Paths of expanded directories. Setting it does not rebuild; rebuild copies it into the
     * snapshot, where it picks the icon's Expand or Collapse description.
     */
    var expanded: Set<String> = emptySet()
    /**
     * Main.immediate runs thumbnail results on the UI thread. The SupervisorJob keeps one failed
     * load from cancelling the others. The scope is recreated on attach after a detach has
     * cancelled it.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds up to 128 loaded media items, keyed by path, modification time and size, so a changed
     * file misses the cache.
     */
    private val metadata = LruCache<String, MediaItemObj>(128)
    /**
     * Has two permits, so at most two callers can be inside withPermit on it at the same time.
     */
    internal val metadataReaders = Semaphore(2)

    /**
     * Every Row from one commit shares a single Snapshot, so the first row stands for the whole
     * list; with no rows the snapshot is null.
     */
    private val snapshot: Snapshot?
        get() = differ.currentList.firstOrNull()?.snapshot

    val currentList: List<Entry>
        get() = snapshot?.entries ?: emptyList()

    /**
     * Counts display rows, including ads and spacers, while collectionContentCount counts file
     * entries only.
     */
    override val collectionCount: Int
        get() = itemCount

    override val collectionContentCount: Int
        get() = currentList.size

    val adPlacement: AdPlacement
        get() = if (location == null) AdPlacement.FILES_HOME else AdPlacement.FILES_OPEN_FOLDER

    var showNativeAds = false
        set(value) {
            if (field != value) {
                field = value
                rebuild()
            }
        }

    /**
     * Any layout other than GRID, including PATH, reads as false; setting false always picks LIST.
     */
    var grid: Boolean
        get() = layout == LibraryViewType.GRID
        set(value) {
            layout = if (value) LibraryViewType.GRID else LibraryViewType.LIST
        }

    /**
     * Returns the pixel height for a display position. Missing rows and spacers give 0, file rows
     * give their precomputed height, and ad rows copy the style of the next file row. Example:
     * width 1080, 3 effective columns, density 2.75 gives 360 − 5 = 355. A hostView is required
     * here, otherwise checkNotNull throws.
     */
    override fun collectionHeight(position: Int): Int {
        val row = differ.currentList.getOrNull(position)
        if (row == null || row.placement.spacerBefore >= 0) return 0
        if (row.entry == null) {
            // An ad row takes the height of the next entry row's style.
            val style = differ.currentList.asSequence().drop(position + 1)
                .firstOrNull { it.entry != null }?.style ?: row.style
            if (style.grid) {
                val width = collectionWidth / style.effectiveColumns
                return (width - dp(checkNotNull(hostView), 2)).coerceAtLeast(1)
            }
            return dp(checkNotNull(hostView), 84)
        }
        return row.height
    }

    /**
     * Returns the column count most recently reported through updateCollectionGeometry.
     */
    internal fun preferredFileColumns(): Int = collectionColumns

    /**
     * Spacer and ad holders are left alone, since only file rows show a selection state.
     */
    override fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Holder) {
            val entry = getEntryForAdapterPosition(position) ?: return
            bindSelection(holder, entry)
        }
    }

    /**
     * Takes its columns from the recycler when that is a RecyclerViewScale, and otherwise from the
     * reported geometry.
     */
    private fun defaultStyle(): FolderGridLayout.Style =
        FolderGridLayout.Style(
            layout,
            (recycler as? RecyclerViewScale)?.preferredColumns() ?: collectionColumns
        )

    /**
     * Reads the saved style for a folder group, falling back to defaultStyle. With neither a
     * recycler nor a host view, no preferences are read and the default is returned.
     */
    fun folderStyle(path: String): FolderGridLayout.Style {
        val view = recycler ?: hostView ?: return defaultStyle()
        return FilesFolderLayouts.read(
            view.context,
            path,
            (view as? RecyclerViewScale)?.landscapeColumns() ?: collectionLandscape,
            defaultStyle()
        )
    }

    /**
     * Returns the folder group key of an entry row; ads, spacers and out-of-range positions give
     * null.
     */
    fun folderAt(position: Int): String? {
        val row = differ.currentList.getOrNull(position)
        return if (row != null && row.entry != null) {
            row.snapshot.folderGroups.getOrNull(row.placement.source)
        } else null
    }

    fun refreshFolderLayouts() {
        rebuild()
    }

    /**
     * Host-view counterpart of onAttachedToRecyclerView; the first rebuild follows from
     * updateCollectionGeometry, not from this call.
     */
    internal fun attachCollection(host: View) {
        hostView = host
        // A prior detachCollection cancelled the scope, and a cancelled scope cannot launch new
        // thumbnail jobs.
        if (!scope.isActive) scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        ensureAds()
        host.context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(folderPreferences)
    }

    internal fun updateCollectionGeometry(width: Int, columns: Int, landscape: Boolean) {
        collectionWidth = width
        collectionColumns = columns
        collectionLandscape = landscape
        rebuild()
    }

    /**
     * Undoes attachCollection. Clearing previousOptions forces a full resubmit on the next rebuild
     * even if the inputs match.
     */
    internal fun detachCollection() {
        hostView?.context
            ?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            ?.unregisterOnSharedPreferenceChangeListener(folderPreferences)
        hostView = null
        onFocusPosition = null
        onLocationCommitted = null
        scope.cancel()
        nativeAds?.close()
        nativeAds = null
        metadata.evictAll()
        previousOptions = null
    }

    /**
     * Ad identity is its location plus its slot, so the same slot in another folder counts as a
     * different item to the differ.
     */
    private data class AdKey(val location: String?, val slot: Int)
    /**
     * A spacer is identified by the path of the entry it comes before.
     */
    private data class SpacerKey(val before: String?)

    /**
     * Thin view of one display position; every property is recomputed from the shared snapshot
     * when read, so a Row stores only the snapshot and its position.
     */
    internal data class Row(val snapshot: Snapshot, val position: Int) {
        val placement: GridAdPositions.Row get() = snapshot.positions.rows[position]
        /**
         * Null when the placement's source index is outside the entry list, which marks an ad or
         * spacer row.
         */
        val entry get() = snapshot.entries.getOrNull(placement.source)
        /**
         * Spacers take priority, then entry paths; a row with neither becomes an ad keyed by
         * location and slot.
         */
        val key: Any get() = when {
            placement.spacerBefore >= 0 -> SpacerKey(snapshot.entries.getOrNull(placement.spacerBefore)?.path)
            else -> entry?.path ?: AdKey(snapshot.location, placement.slot)
        }
        /**
         * Falls back to the snapshot-wide layout and column count for rows with no per-entry
         * style.
         */
        val style get() = snapshot.styles.getOrNull(placement.source)
            ?: FolderGridLayout.Style(snapshot.layout, snapshot.columns)
        val height: Int get() = snapshot.heights.getOrNull(placement.source) ?: snapshot.height
    }

    /**
     * Immutable result of one rebuild. styles, heights and folderGroups line up index for index
     * with entries, while positions maps display rows to entry indexes, ad slots and spans.
     */
    internal data class Snapshot(
        val entries: List<Entry>,
        val headings: List<GroupScrollTitle.Heading>,
        val positions: GridAdPositions,
        val layout: LibraryViewType,
        val columns: Int,
        val height: Int,
        val expanded: Set<String>,
        val location: String?,
        val hasAds: Boolean,
        val styles: List<FolderGridLayout.Style>,
        val heights: IntArray,
        val folderGroups: List<String>,
    )

    /**
     * All non-entry inputs that change the row layout. Equal options plus the same entries
     * instance let rebuild skip resubmitting.
     */
    private data class Options(
        val columns: Int,
        val width: Int,
        val height: Int,
        val layout: LibraryViewType,
        val expanded: Set<String>,
        val location: String?,
        val enabled: Boolean,
        val omitted: Set<Int>,
        val styles: Map<String, FolderGridLayout.Style>
    )

    /**
     * Changes folder and contents in one step. The finally block clears the guard even if
     * configure or submitList throws, and the explicit rebuild afterwards runs once with all new
     * inputs.
     */
    fun submitLocation(path: String?, entries: List<Entry>, configure: () -> Unit) {
        updatingLocation = true
        try {
            setLocation(path)
            configure()
            submitList(entries)
        } finally {
            updatingLocation = false
        }
        rebuild()
    }

    /**
     * Needs a view for its context, so before any attach nothing is created. The callback rebuilds
     * when the ad state changes.
     */
    private fun ensureAds() {
        if (nativeAds == null) {
            val view = recycler ?: hostView
            if (view != null) nativeAds = GridNativeAds(view.context, adPlacement) { rebuild() }
        }
    }

    /**
     * Ads are bound to a placement that depends on location, so the old ads are closed and new
     * ones made for the new placement.
     */
    fun setLocation(path: String?) {
        if (location == path) return
        nativeAds?.close()
        nativeAds = null
        location = path
        ensureAds()
        rebuild()
    }

    /** Storage root names, keyed by root path. */
    fun setStorageRoots(roots: List<Entry>) {
        // Used only when headings are built for files directly under a root, so new names show
        // after the next submitList; this call does not rebuild.
        storageNames = roots.associate { it.path to it.name }
    }

    /**
     * Runs after each commit. With onFocusPosition set, it reports the position and leaves
     * focusPath pending until a position is found. Otherwise it scrolls the recycler, then briefly
     * rings and pulses the row.
     */
    private fun focusRequested() {
        val onFocusPosition = onFocusPosition
        if (onFocusPosition != null) {
            val path = focusPath ?: return
            val index = currentList.indexOfFirst { it.path == path }
            val position = positionForEntryIndex(index)
            if (position >= 0) {
                focusPath = null
                onFocusPosition(position)
            }
            return
        }
        val recycler = recycler ?: return
        val path = focusPath ?: return
        val index = currentList.indexOfFirst { it.path == path }
        if (index < 0) return
        val position = positionForEntryIndex(index)
        // focusPath stays set when the path is missing, so a later commit that contains it can
        // still focus it.
        if (position < 0) return
        focusPath = null
        recycler.scrollToPosition(position)
        recycler.postDelayed({
            // Scrolling lays out asynchronously, so the holder is looked up after 250 ms; if it is
            // still absent the highlight is skipped, although focusPath is already cleared.
            val holder = recycler.findViewHolderForAdapterPosition(position) ?: return@postDelayed
            val item = holder.itemView
            item.requestFocus()
            // Outline and pulse the focused row for a moment.
            val accent = MaterialColors.getColor(item, R.attr.colorPrimary)
            val previous = item.foreground
            val ring = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke((3 * item.resources.displayMetrics.density).toInt(), accent)
                cornerRadius = 12 * item.resources.displayMetrics.density
            }
            item.foreground = ring
            // Scales to 104% over 180 ms and back over another 180 ms.
            item.animate().scaleX(1.04f).scaleY(1.04f).setDuration(180).withEndAction {
                item.animate().scaleX(1f).scaleY(1f).setDuration(180).start()
            }.start()
            item.postDelayed({
                // Restores the old foreground only if the ring is still there, so a foreground set
                // by a later bind is kept.
                if (item.foreground === ring) item.foreground = previous
            }, 2_200)
        }, 250)
    }

    override fun getItemCount(): Int = differ.currentList.size

    override fun displayRows(): List<GridAdPositions.Row> =
        snapshot?.positions?.rows ?: emptyList()

    /** Returns the file behind [position], or null for spacer and ad rows. */
    fun getEntryForAdapterPosition(position: Int): Entry? = differ.currentList.getOrNull(position)?.entry

    /**
     * Returns −1 when no list has been committed yet.
     */
    fun positionForEntryIndex(index: Int): Int = snapshot?.positions?.position(index) ?: -1

    /**
     * Out-of-range positions map to the empty string.
     */
    override fun displayIdentity(position: Int): Any = differ.currentList.getOrNull(position)?.key ?: ""

    /**
     * Linear scan; gives −1 when no row has the key.
     */
    fun positionForDisplayIdentity(key: Any): Int = differ.currentList.indexOfFirst { it.key == key }

    /**
     * The heading for the entry at [position]; a row without an entry takes
     * the heading of the row just before it.
     */
    fun pathHeadingAt(position: Int): GroupScrollTitle.Heading? {
        val state = snapshot ?: return null
        // A row with no entry borrows the source of the row before it. If that one has none
        // either, heading 0 is used, as for a leading ad.
        val index = state.positions.source(position).takeIf { it >= 0 }
            ?: state.positions.source(position - 1).takeIf { it >= 0 }
            ?: 0
        return state.headings.getOrNull(index)
    }

    /**
     * Truncates toward zero; for example 84 dp at density 2.75 gives 231 px.
     */
    private fun dp(v: View, n: Int): Int = (n * v.resources.displayMetrics.density).toInt()

    /**
     * The type is chosen per row, so a folder-aware list can mix grid tiles and list rows by
     * folder style. 192841 is the ad row type and is matched again in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val row = differ.currentList.getOrNull(position) ?: return 0
        return when {
            row.placement.spacerBefore >= 0 -> spacerType
            // Ad row
            row.entry == null -> 192841
            row.style.grid -> 1
            else -> 0
        }
    }

    /**
     * Spacers become zero-height views hidden from accessibility. Ad holders come from nativeAds,
     * which must exist at that point. File rows wrap either a transparent album card (type 1) or a
     * list card in a FrameLayout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        if (type == spacerType) return SpacerHolder(View(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        if (type == 192841) {
            ensureAds()
            return nativeAds!!.create(parent)
        }
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        var rowBinding: CardAlbumListBinding? = null
        val row = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val holder: Holder
        if (type == 1) {
            val binding = CardAlbumBinding.inflate(inflater, row, false)
            row.addView(binding.root)
            binding.albumCover.apply { setCardBackgroundColor(Color.TRANSPARENT); cardElevation = 0f; strokeWidth = 0 }
            binding.albumPreviewGrid.setBackgroundColor(Color.TRANSPARENT)
            // The album card's four preview cells lose their backgrounds so the tile blends with
            // the list.
            listOf(binding.layout1.root, binding.layout2.root, binding.layout3.root, binding.layout4.root).forEach { it.background = null }
            binding.albumInfoPanel.background = null
            val onSurface = MaterialColors.getColor(row, R.attr.colorOnSurface)
            binding.txtName.setTextColor(onSurface); binding.txtNrItems.setTextColor(onSurface)
            binding.iconPhotoCount.isVisible = false
            binding.iconVideoCount.isVisible = false
            binding.txtPhotoCount.isVisible = false
            binding.txtVideoCount.isVisible = false
            val tileSummary = SharedFileEntrySummary(binding.txtNrItems, binding.txtName)
            val mediaHolder = AlbumViewHolder(binding, false, true) {
                Box(modifier = Modifier.padding(5.dp), contentAlignment = Alignment.TopStart) {
                    tileSummary.Content()
                }
            }
            // The plus and arrow buttons are new ImageButtons rather than views from the layout;
            // SharedFilesActions receives them along with the row.
            holder = Holder(row, binding.selectionCircle, binding.layout1.thumbnail, binding.txtName, binding.txtNrItems, ImageButton(context), ImageButton(context), null, mediaHolder, binding)
            holder.summary = tileSummary
        } else {
            val binding = CardAlbumListBinding.inflate(inflater, row, false)
            row.addView(binding.root)
            rowBinding = binding
            (binding.thumbnail.parent as View).background = null
            binding.root.setPaddingRelative(dp(row, 12), dp(row, 8), dp(row, 104), dp(row, 8))
            binding.iconPhotoCount.isVisible = false
            binding.iconVideoCount.isVisible = false
            binding.txtPhotoCount.isVisible = false
            binding.txtVideoCount.isVisible = false
            holder = Holder(row, binding.selectionCircle, binding.thumbnail, binding.txtName, binding.txtDetails, ImageButton(context), ImageButton(context), binding.txtLocation)
        }
        // Grid holders already have the Compose-backed summary; list holders get one that also
        // drives the location text view.
        if (holder.summary == null) {
            holder.summary = SharedFileEntrySummary(holder.detail, holder.name, holder.location)
        }
        holder.actions = SharedFilesActions(
            row,
            listOf(holder.plus, holder.arrow),
            type == 1,
            rowBinding == null
        )
        // Only list rows get a SharedFilesListRow; grid tiles have no rowBinding.
        rowBinding?.let { binding ->
            SharedFilesListRow(
                binding,
                holder.row,
                holder.summary
                    ?: throw IllegalStateException("Required value was null."),
                holder.actions
                    ?: throw IllegalStateException("Required value was null.")
            )
        }
        return holder
    }

    override fun onBindViewHolder(rawHolder: RecyclerView.ViewHolder, position: Int) {
        val row = differ.currentList.getOrNull(position) ?: return
        if (rawHolder is SpacerHolder) return
        // An ad row still carrying a snapshot from a previous folder is released rather than
        // bound, so the old folder's ad is never shown.
        if (rawHolder is GridNativeAds.Holder) {
            if (row.snapshot.location != location) {
                nativeAds?.recycle(rawHolder)
                return
            }
            // The ad takes its height from the next file row's style, using the same formula as
            // collectionHeight, but with the live recycler width when one is attached.
            val nextEntryIndex = ((position + 1) until differ.currentList.size).firstOrNull {
                differ.currentList[it].entry != null
            }
            val nextRow = nextEntryIndex?.let { differ.currentList.getOrNull(it) }
            val style = nextRow?.style ?: row.style
            val adHeight = if (style.grid) {
                val rowWidth = recycler?.width ?: collectionWidth
                val width = rowWidth / style.effectiveColumns
                (width - dp(rawHolder.itemView, 2)).coerceAtLeast(1)
            } else dp(rawHolder.itemView, 84)
            nativeAds?.bind(
                rawHolder,
                row.placement.slot,
                true,
                adHeight,
                !style.grid || style.effectiveColumns >= 3,
                style.grid && row.placement.span == style.span * 2
            )
            return
        }
        val holder = rawHolder as Holder
        val entry = row.entry ?: return
        holder.boundPath = entry.path
        holder.name.text = entry.name
        // Builds a directory summary in ascending category order. Category 9, when extension
        // counts exist, is split per extension; for example {1:3, 9:2} with {csv:1, log:1} gives
        // "3 Photos", "1 csv file", "1 log file". Plain files get no parts.
        val parts = if (entry.directory) {
            buildList {
                entry.typeCounts.toSortedMap().forEach { (category, count) ->
                    if (category == 9 && entry.otherTypeCounts.isNotEmpty()) {
                        entry.otherTypeCounts.toSortedMap().forEach { (extension, extensionCount) ->
                            val word = if (extensionCount == 1) "file" else "files"
                            add(FileSummaryPart(R.drawable.ic_file_text.toString(), "$extensionCount $extension $word"))
                        }
                    } else {
                        val kind = DocumentKind.entries.firstOrNull { it.filter == category }
                        val label = when (category) {
                            0 -> "Folders"
                            1 -> "Photos"
                            2 -> "Audio"
                            3 -> "Videos"
                            else -> kind?.label ?: "Files"
                        }
                        val icon = when (category) {
                            0 -> R.drawable.ic_files_folder
                            1 -> R.drawable.ic_photos
                            2 -> R.drawable.ic_audiotrack
                            3 -> R.drawable.ic_videos
                            else -> kind?.icon ?: R.drawable.ic_file_text
                        }
                        // The icon is passed as the resource id's decimal string.
                        add(FileSummaryPart(icon.toString(), "$count $label"))
                    }
                }
            }
        } else emptyList()
        holder.summary?.value = SharedFileEntrySummary.Value(
            entry.detail,
            parts,
            if (entry.directory) 3 else 1,
            entry.name,
            entry.path.takeIf { row.style.layout == LibraryViewType.PATH }
        )
        // Looked up by id because only some row layouts contain these badges; when a badge is
        // missing the safe call skips it.
        val gridShortcutState = holder.row.findViewById<View>(R.id.pinBadge)
        gridShortcutState?.isVisible = entry.pinned
        val musicShortcutState = holder.row.findViewById<View>(R.id.favoriteBadge)
        musicShortcutState?.isVisible = entry.favorite
        // List rows indent 20 dp per depth level, capped at 8 levels (160 dp); depth 3 gives 60
        // dp, and grid tiles get none.
        val treeIndent = if (!row.style.grid) entry.depth.coerceAtMost(8) * 20 else 0
        holder.row.setPadding(dp(holder.row, treeIndent), 0, 0, 0)
        val accent = MaterialColors.getColor(holder.row, R.attr.colorPrimary)
        holder.plus.isVisible = entry.directory
        holder.plus.imageTintList = ColorStateList.valueOf(accent)
        holder.plus.contentDescription = "Create folder inside ${entry.name}"
        holder.plus.setOnClickListener { create(entry) }
        // Storage roots never get an actions arrow, and neither does any row while selection is
        // disallowed.
        holder.arrow.isVisible = !entry.storage && allowSelection
        holder.arrow.rotation = 0f
        holder.arrow.imageTintList = ColorStateList.valueOf(accent)
        holder.arrow.contentDescription = "Actions for ${entry.name}"
        holder.arrow.setOnClickListener { onItemActions?.invoke(entry) }
        holder.actions?.update()
        holder.row.contentDescription = "${entry.name}, ${entry.detail}"
        holder.row.setOnLongClickListener {
            // Returning false leaves the long press unconsumed, so no range starts on storage
            // rows.
            if (entry.storage || !allowSelection) return@setOnLongClickListener false
            selection.startRange(entry.path)
            true
        }
        // While any selection exists, a tap extends it instead of opening the entry; storage rows
        // always open.
        val selectOrOpen = {
            if (selection.hasSelection() && !entry.storage) select(entry) else open(entry)
            Unit
        }
        holder.row.setOnClickListener { selectOrOpen() }
        holder.name.setOnClickListener { selectOrOpen() }
        holder.name.contentDescription = "Open ${entry.name}"
        holder.name.setOnLongClickListener { holder.row.performLongClick() }
        TooltipCompat.setTooltipText(holder.icon, null)
        // Unlike a row tap, an icon tap on a directory expands it in place.
        holder.icon.setOnClickListener {
            if (selection.hasSelection() && !entry.storage) select(entry)
            else if (entry.directory) expand(entry) else open(entry)
        }
        holder.icon.contentDescription = if (entry.directory) {
            "${if (row.snapshot.expanded.contains(entry.path)) "Collapse" else "Expand"} ${entry.name}"
        } else "Open ${entry.name}"
        holder.icon.setOnLongClickListener { holder.row.performLongClick() }
        bindThumbnail(holder, entry)
        bindSelection(holder, entry)
        // Runs after bindThumbnail so the storage badge is drawn over the fallback icon.
        if (entry.storage) StorageLocationBadge.bind(holder.icon, entry.path)
    }

    /**
     * Cancels the holder's previous load first, because a recycled holder may still have a job
     * running for its old entry. Thumbnails are attempted only inside a folder, for plain files
     * whose extension maps to an image, video or audio MIME type, or to a PDF; "Clip.MP4"
     * lowercases to "mp4".
     */
    private fun bindThumbnail(holder: Holder, entry: Entry) {
        holder.thumbnailJob?.cancel()
        val supported = location != null && !entry.storage && !entry.directory && run {
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(entry.name.substringAfterLast('.', "").lowercase(Locale.ROOT)).orEmpty()
            mime.startsWith("image/") || mime.startsWith("video/") ||
                mime.startsWith("audio/") || MediaTypeSupport.isPdf(mime, entry.name)
        }
        if (!supported) {
            fallback(holder, entry)
            return
        }
        // Cached metadata is keyed by path, modification time and size.
        val key = "${entry.path}:${entry.modified}:${entry.size}"
        // A cache hit shows the thumbnail at once, with no placeholder and no coroutine.
        metadata.get(key)?.let {
            showThumbnails(holder, listOf(it))
            return
        }
        // The placeholder icon shows while the load is running.
        fallback(holder, entry)
        holder.thumbnailJob = scope.launch {
            // Loading runs on the IO dispatcher; a null result leaves the placeholder in place.
            val item = withContext(Dispatchers.IO) { loadMediaItem(holder, entry) } ?: return@launch
            // Stops here if the job was cancelled by a rebind, a recycle or a detach while it was
            // loading.
            ensureActive()
            metadata.put(key, item)
            // The holder may have been rebound to another entry in the meantime; the item is
            // cached anyway, but it is only shown if the paths still match.
            if (holder.boundPath == entry.path) showThumbnails(holder, listOf(item))
        }
    }

    /**
     * Clears the placeholder padding and tint so the media fills the icon. Grid tiles use the
     * album preview grid; list rows get a single thumbnail.
     */
    private fun showThumbnails(holder: Holder, items: List<MediaItemObj>) {
        holder.icon.setPadding(0, 0, 0, 0)
        holder.icon.imageTintList = null
        holder.icon.scaleType = ImageView.ScaleType.CENTER_CROP
        val albumGrid = holder.albumGrid
        if (albumGrid != null) {
            albumGrid.setThumbnails(items, 1)
        } else {
            holder.icon.setMediaThumbnail(items.first())
        }
    }

    private fun fallback(holder: Holder, entry: Entry) {
        holder.albumGrid?.clearThumbnails(holder.row.context.applicationContext)
        holder.albumGrid?.showPlaceholderCover()
        // Clearing the Glide request and the thumbnail tag keeps a late load from replacing the
        // placeholder.
        Glide.with(holder.row.context.applicationContext).clear(holder.icon)
        holder.icon.setTag(R.id.boundMediaThumbnailKey, null)
        holder.icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The bottom padding of grid tiles is min(64 dp, width / columns / 3); for example 1080 px
        // over 3 columns is 120 px, below 64 dp at density 2.75 (176 px).
        holder.icon.setPadding(
            dp(holder.row, 8),
            dp(holder.row, 8),
            dp(holder.row, 8),
            if (holder.gridBinding == null) dp(holder.row, 8)
            else min(
                dp(holder.row, 64),
                (recycler?.width ?: collectionWidth.coerceAtLeast(1)) /
                    ((recycler as? RecyclerViewScale)?.preferredColumns()
                        ?: collectionColumns) / 3,
            )
        )
        holder.icon.setImageResource(
            if (entry.storage)
                R.drawable.ic_sd_storage
            else if (entry.directory)
                R.drawable.ic_files_classic_folder
            else
                DocumentKind.of(null, entry.name)?.icon ?: R.drawable.ic_system_file_picker
        )
        holder.icon.imageTintList = ColorStateList.valueOf(
            MaterialColors.getColor(holder.row, R.attr.colorPrimary)
        )
        // The placeholder uses only the first preview cell.
        holder.gridBinding?.let {
            it.layout1.root.isVisible = true
            it.layout2.root.isVisible = false
            it.layout3.root.isVisible = false
            it.layout4.root.isVisible = false
        }
        // External volumes with a known colour are recoloured after the default primary tint is
        // applied.
        if (entry.storage && ExternalStorageColors.volume(entry.path) != null) {
            ExternalStorageColors.bind(holder.icon, entry.path)
        }
    }

    private fun select(entry: Entry) {
        // Storage entries are excluded, so a range never spans a storage root.
        selection.selectRange(entry.path, currentList.filterNot { it.storage }.map { it.path })
    }

    private fun bindSelection(holder: Holder, entry: Entry) {
        // The circle shows only while some selection exists; the activated state lets the row
        // background show selection.
        holder.circle.isVisible = selection.hasSelection() && !entry.storage
        holder.circle.setImageResource(
            if (selection.isSelected(entry.path)) R.drawable.ic_select_checked
            else R.drawable.ic_select_unchecked
        )
        holder.circle.isSelected = selection.isSelected(entry.path)
        holder.circle.setOnClickListener { selection.toggle(entry.path) }
        holder.row.isActivated = selection.isSelected(entry.path)
    }

    /**
     * Rebinds selection on the attached children only, with no notify calls, so rows are not fully
     * rebound and thumbnails do not flicker.
     */
    fun refreshSelection() {
        val recycler = recycler ?: return
        for (index in 0 until recycler.childCount) {
            val holder = recycler.getChildViewHolder(recycler.getChildAt(index)) as? Holder ?: continue
            // Pending holders report NO_POSITION, which getOrNull maps to null, so they are
            // skipped.
            val entry = getEntryForAdapterPosition(holder.bindingAdapterPosition) ?: continue
            bindSelection(holder, entry)
        }
    }

    /**
     * Cancels the thumbnail job and clears boundPath, so a finished load cannot draw into a reused
     * holder; ad holders go back to nativeAds.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is GridNativeAds.Holder) nativeAds?.recycle(holder)
        if (holder is Holder) {
            holder.thumbnailJob?.cancel()
            holder.boundPath = null
            holder.albumGrid?.clearThumbnails(holder.row.context.applicationContext)
            Glide.with(holder.row.context.applicationContext).clear(holder.icon)
            holder.icon.setTag(R.id.boundMediaThumbnailKey, null)
        }
        super.onViewRecycled(holder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as? Holder)?.let { getEntryForAdapterPosition(it.bindingAdapterPosition)?.let { entry -> bindSelection(holder, entry) } }
    }

    /**
     * Copies the list and derives data in the same order: directory flags, group keys and
     * headings. The parent of "/a/b.txt" is "/a", while "/top" and a name with no slash both fall
     * back to "/". A file's heading uses the parent folder's entry, then a storage root name, then
     * the last path segment.
     */
    fun submitList(list: List<Entry>) {
        requested = list.toList()
        directories = requested.map { it.directory }
        val interned = HashMap<String, String>()
        entryGroups = requested.map { entry ->
            val group = FolderGridLayout.group(entry.path, entry.directory)
            interned.getOrPut(group) { group }
        }
        // Per-parent entry counts, used as a file heading's count when the parent folder itself is
        // not in the list.
        val counts = requested.groupingBy { it.path.substringBeforeLast('/', "/").ifEmpty { "/" } }.eachCount()
        val folders = requested.filter { it.directory }.associateBy { it.path }
        headings = requested.map { entry ->
            val parent = entry.path.substringBeforeLast('/', "/").ifEmpty { "/" }
            if (entry.directory) GroupScrollTitle.Heading(entry.name, entry.childCount)
            else GroupScrollTitle.Heading(
                folders[parent]?.name
                    ?: storageNames[parent]
                    ?: parent.substringAfterLast('/'),
                folders[parent]?.childCount ?: counts[parent]
            )
        }
        rebuild()
    }

    /**
     * Turns the current inputs into a new snapshot. It resolves styles per group (only inside a
     * folder), per-row heights and ad eligibility, returns early through the memo, computes row
     * positions and submits rows. It needs a recycler or host view and is a no-op while
     * submitLocation is running.
     */
    private fun rebuild() {
        if (updatingLocation) return
        val view = recycler ?: hostView ?: return
        val columns = (view as? RecyclerViewScale)?.preferredColumns() ?: collectionColumns
        val folderAware = location != null
        // fileHeight holds the recycler's inner width (minus horizontal padding), or the reported
        // width when no recycler is attached, and is at least 1.
        val fileHeight = (if (recycler != null) view.width - view.paddingLeft - view.paddingRight else collectionWidth)
            .coerceAtLeast(1)
        val defaultStyle = defaultStyle()
        val landscape = (view as? RecyclerViewScale)?.landscapeColumns() ?: collectionLandscape
        val styles = if (folderAware) {
            entryGroups.distinct().associateWith {
                FilesFolderLayouts.read(view.context, it, landscape, defaultStyle)
            }
        } else emptyMap()
        val sources = FolderGridLayout.rowStyles(
            directories,
            entryGroups,
            styles,
            defaultStyle,
            folderAware
        )
        // Grid rows use width / columns − 2 dp; list rows use 112 dp for directories and 84 dp for
        // files. For example 1080 px over 4 columns at density 2.75 gives 270 − 5 = 265.
        val rowHeights = IntArray(sources.size) { source ->
            if (sources[source].grid) (fileHeight / sources[source].effectiveColumns - dp(view, 2)).coerceAtLeast(1)
            else dp(view, if (requested[source].directory) 112 else 84)
        }
        val height = if (defaultStyle.grid) {
            (fileHeight / defaultStyle.effectiveColumns - dp(view, 2)).coerceAtLeast(1)
        } else dp(view, 84)
        // Ads need showNativeAds and enabled ads. On the home grid, tiles must also be at least 48
        // dp tall; 355 px at density 2.75 is about 129 dp, which qualifies.
        val nextOptions = Options(
            columns, fileHeight, height, layout, expanded.toSet(), location,
            showNativeAds && nativeAds?.enabled == true &&
                (folderAware || !defaultStyle.grid || height / view.resources.displayMetrics.density >= 48f),
            nativeAds?.omitted?.toSet() ?: emptySet(), styles
        )
        // Reference equality on the entries lets an unchanged list with unchanged options skip the
        // diff completely.
        if (previousEntries === requested && previousOptions == nextOptions) return
        previousEntries = requested; previousOptions = nextOptions
        val positions = if (folderAware) {
            FolderGridLayout.folderPositions(
                directories,
                entryGroups,
                sources,
                defaultStyle,
                seed xor (location?.hashCode() ?: 0),
                nextOptions.enabled,
                nextOptions.omitted
            ) { source -> rowHeights[source] / view.resources.displayMetrics.density >= 48f }
        } else {
            FolderGridLayout.homePositions(
                requested.size,
                defaultStyle,
                columns,
                seed,
                nextOptions.enabled,
                nextOptions.omitted
            )
        }
        val next = Snapshot(
            requested, headings, positions, layout, columns, height, nextOptions.expanded,
            location, positions.rows.any { it.slot >= 0 }, sources, rowHeights, entryGroups
        )
        // The commit callback runs in order: it detects a location change against the last commit,
        // bumps the revision, notifies the location listener, then applies any pending focus.
        differ.submitList(next.positions.rows.indices.map { Row(next, it) }) {
            val changed = hasCommittedLocation && committedPath != next.location
            committedPath = next.location
            hasCommittedLocation = true
            collectionRevision = collectionRevision + 1
            if (changed) onLocationCommitted?.invoke()
            focusRequested()
        }
    }

    /**
     * Installs a span lookup that reads spans, span indexes and span groups from the current
     * snapshot, capping each span at the grid's spanCount; then it does a first rebuild.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recycler = recyclerView
        if (!scope.isActive) scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        ensureAds()
        recyclerView.addOnLayoutChangeListener(geometry)
        recyclerView.context
            .getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(folderPreferences)
        (recyclerView.layoutManager as? GridLayoutManager)?.let { manager ->
            manager.spanSizeLookup = MediaSpanLookup(
                { position ->
                    (snapshot?.positions?.rows?.getOrNull(position)?.span ?: 1)
                        .coerceAtMost(manager.spanCount)
                },
                { null },
                { position -> snapshot?.positions?.spanIndex(position) ?: 0 },
                { position -> snapshot?.positions?.spanGroup(position) ?: 0 },
            )
        }
        rebuild()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.context
            .getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(folderPreferences)
        recyclerView.removeOnLayoutChangeListener(geometry)
        scope.cancel()
        nativeAds?.close()
        nativeAds = null
        previousOptions = null
        // Runs onViewRecycled on each attached child, cancelling thumbnail jobs and releasing
        // Glide requests and ad holders before the recycler is dropped.
        for (index in 0 until recyclerView.childCount) {
            onViewRecycled(recyclerView.getChildViewHolder(recyclerView.getChildAt(index)))
        }
        metadata.evictAll()
        recycler = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Numbers non-storage entries from 1 in list order and calls visit with each matching path,
     * its ordinal and its display position. It returns the total count of non-storage entries; for
     * [storage, a, b] with keys {b}, visit gets ordinal 2.
     */
    override fun visitSelectionPositions(
        keys: Set<String>,
        visit: (String, Int, Int) -> Unit
    ): Int {
        var ordinal = 0
        currentList.forEachIndexed { position, row ->
            if (row.storage) return@forEachIndexed
            ordinal++
            if (row.path in keys) visit(row.path, ordinal, positionForEntryIndex(position))
        }
        return ordinal
    }

    /**
     * Shared holder for list rows and grid tiles; albumGrid and gridBinding are set only for grid
     * tiles.
     */
    class Holder(
        val row: FrameLayout,
        val circle: ImageView,
        val icon: ImageView,
        val name: TextView,
        val detail: TextView,
        val arrow: ImageButton,
        val plus: ImageButton,
        val location: TextView?,
        val albumGrid: AlbumViewHolder? = null,
        val gridBinding: CardAlbumBinding? = null
    ) : RecyclerView.ViewHolder(row) {
        internal var summary: SharedFileEntrySummary? = null
        internal var actions: SharedFilesActions? = null
        /**
         * Current thumbnail load, cancelled on rebind and on recycle.
         */
        var thumbnailJob: Job? = null
        /**
         * Path of the entry currently bound, checked before a finished load draws its thumbnail.
         */
        var boundPath: String? = null
    }
    private class SpacerHolder(view: View) : RecyclerView.ViewHolder(view)
}
