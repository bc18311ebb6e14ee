/*
 * Shows a bottom-sheet picker for browsing albums and the media inside them, and returns the
 * chosen URIs. They go to the onPicked callback, or in notes mode to a fragment result under
 * NOTES_RESULT. Arguments set by the companion factories pick the mode: plain type filtering,
 * notes, library mode, album picking or quick share. onViewCreated wires the header, search,
 * letter strip, selection listeners and LiveData observers, and almost every change then calls
 * render, which rebuilds the visible album or media list from the view model. Two GallerySelection
 * objects are kept in step, guarded by updatingAlbums: one for media ticked one by one, one for
 * whole albums.
 */
package app.iso.gk.ui.edit

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.sync.QuickSend
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.custom.showPickerColumnControls
import app.iso.gk.ui.mainnavigation.AndroidBrowseRows
import app.iso.gk.ui.mainnavigation.SharedAndroidBrowseCollection
import app.iso.gk.ui.mainnavigation.SharedAndroidBrowseHost
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumMediaFilter
import app.iso.gk.utils.AlbumMediaFilterButtons
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.viewmodel.LibraryViewModel
import app.obvoto.shared.screens.MediaPickerAlbumAction
import app.obvoto.shared.screens.MediaPickerSelectionAction
import app.obvoto.shared.screens.showPullRefreshIndicator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File

/**
 * State is split two ways. Getters re-read the arguments bundle on each access. Fields are written
 * in onSaveInstanceState and read back in onViewCreated.
 */
class EditorMediaPicker : BottomSheetDialogFragment() {
    /**
     * Looked up on each access through the application object, so it can only be read while the
     * fragment is attached.
     */
    private val library: LibraryViewModel get() = (requireActivity().application as App).libraryViewModel
    /**
     * Shared exit for every pick path: a tap in single mode, the Done action and both system
     * document launchers. An empty list returns early and leaves the sheet open.
     */
    private fun finish(uris: List<Uri>) { 
        if (uris.isEmpty()) return
        // Notes mode caps a pick at 500 URIs. For example, 501 ticked items show the toast and
        // keep the sheet open with the selection intact. The quick-share message leaves out
        // attaching the album because forQuickShare sets filesOnly, which hides that action.
        if (notes && uris.size > 500) { 
Toast.makeText(requireContext(), if (quickShare) "Choose up to 500 files per share" else "Choose up to 500 files at a time, or attach the album", Toast.LENGTH_LONG).show()
            return
        }
        
        if (notes) {  
// Persistable read grants are taken only for content-scheme URIs. runCatching contains a failure
// per URI, so one URI without a grantable permission does not stop the rest or the result.
uris.filter { it.scheme == "content" }.forEach { runCatching { requireContext().contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
            
            parentFragmentManager.setFragmentResult(NOTES_RESULT, Bundle().apply {
                putParcelableArrayList("uris", ArrayList(uris))
                // Album paths are added only when every URI maps back to a loaded media item. If
                // one URI came from the system picker or is missing from the list, the sizes
                // differ and albumPaths is left out entirely rather than sent for part of the
                // pick.
                if (quickShare && sharedAlbums.isNotEmpty()) {
                    val byUri = library.mediaItems.value.orEmpty().associateBy { it.uri }
                    val items = uris.mapNotNull { byUri[it] }
                    if (items.size == uris.size) putStringArrayList("albumPaths", ArrayList(QuickSend.albumPaths(items, sharedAlbums)))
                }
                // browse reflects whether the picker was opened on a folder argument, not which
                // folder is open now.
                putBoolean("browse", arguments?.getString("noteFolder") != null)
            })
        } else { 
            // Outside notes mode the URIs are handed only to the callback the caller assigned; the
            // sheet is dismissed either way.
            onPicked?.invoke(uris)
        }
        dismiss() 
    }
    /**
     * Defaults to 1. render treats 0 as photos plus videos (mediaType 1 or 3) and any other value
     * as an exact mediaType match. Notes mode ignores it when filtering items.
     */
    private val type get() = requireArguments().getInt("type", 1)
    private val multiple get() = requireArguments().getBoolean("multiple")
    private val notes get() = arguments?.getBoolean("notes") == true
    private val libraryMode get() = arguments?.getBoolean("libraryMode") == true
    /**
     * Album tick boxes and the floating Done bar are used only when picking several items for a
     * note outside library mode.
     */
    private val albumPicking get() = notes && multiple && !libraryMode
    private val quickShare get() = arguments?.getBoolean("quickShare") == true
    /**
     * Insertion-ordered album keys ticked as whole albums during quick share. They are sent as
     * albumPaths and saved under quick.albums.
     */
    private val sharedAlbums = linkedSetOf<String>()
    /**
     * Media id to URI, rebuilt from selection.keys on every selection change. Its values feed Done
     * and its keys are what gets saved.
     */
    private val selected = linkedMapOf<Long, Uri>()
    /**
     * Holds media ids as strings; albumSelection below holds album keys, which are folderPath or
     * folderName when the path is null.
     */
    private val selection = GallerySelection()
    private val albumSelection = GallerySelection()
    var onPicked: ((List<Uri>) -> Unit)? = null
    /**
     * Compose state, so the Done action redraws its count without the view being re-added.
     */
    private val selectedCount = mutableIntStateOf(0)
    /**
     * Compose state read by the collection content; render sets it from whether a folder is open.
     */
    private val showingAlbums = mutableStateOf(true)
    private lateinit var albums: AlbumAdapter
    private lateinit var media: LibraryAdapter
    private lateinit var albumGrid: SharedAndroidBrowseCollection
    private lateinit var mediaGrid: SharedAndroidBrowseCollection
    private var pickerLayout = LibraryViewType.GRID
    private var pickerColumns = 3
    /**
     * The open album; null means the album list is shown, unless in library mode.
     */
    private var folder: Album? = null
    /**
     * Folder path waiting to be reopened once albums or media are available.
     */
    private var restoreFolder: String? = null
    /**
     * attachableAlbum mirrors folder for the attach-album action so its label and enabled state
     * follow render.
     */
    private var query = ""; private var searchExpanded = false; private val attachableAlbum = mutableStateOf<Album?>(null) 
    private lateinit var headerSearch: SharedHeaderSearch
    private val alphabet = AlphabetSearchFilter()
    private var alphabetStrip: AlphabetSearchStrip? = null
    private lateinit var b: LayoutAlbumsBinding
    private val activeGrid get() = if (showingAlbums.value) albumGrid else mediaGrid
    /**
     * Both system-picker results end in finish. A cancelled single pick gives null and is ignored;
     * an empty multi pick does nothing.
     */
    private val document = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) finish(listOf(uri)) }
    private val documents = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> if (uris.isNotEmpty()) finish(if (multiple) uris else uris.take(1)) }
    
    /**
     * 0 shows every type. The header buttons switch it to 1, 3 or 2, which the header counts treat
     * as photos, videos and music.
     */
    private var mediaFilter = 0
    
    /**
     * Set while the media listener rewrites albumSelection, so the album listener does not turn
     * that rewrite back into media changes.
     */
    private var updatingAlbums = false

    /**
     * Only inflates the layout and installs the shared header helpers. All wiring waits for
     * onViewCreated, and render checks that the media adapter exists before doing anything.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View { 
b = LayoutAlbumsBinding.inflate(inflater, container, false)
        SharedBrowserEmptyState(b.layoutNoData, R.drawable.ic_albums, b.layoutNoData.txtNoData.text.toString())
        SharedHeaderMediaCounts.install(b.root)
        return b.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) { 
        // After recreation the saved value wins, even when it is null. Only a first creation takes
        // the noteFolder argument.
        restoreFolder = if (savedInstanceState != null) savedInstanceState.getString("note.folder") else arguments?.getString("noteFolder")
        savedInstanceState?.getStringArrayList("note.letters")?.forEach(alphabet::toggle)
        query = savedInstanceState?.getString("note.query").orEmpty()
        // Search stays expanded if saved so; when the key is missing it falls back to whether a
        // query was restored.
        searchExpanded = savedInstanceState?.getBoolean("picker.search", query.isNotEmpty()) == true
        albums = AlbumAdapter(requireContext())
        media = LibraryAdapter(requireActivity())
        // Clamped to 1..6. For example, a saved 9 becomes 6, and no saved state gives 3.
        pickerColumns = savedInstanceState?.getInt("picker.columns", 3)?.coerceIn(1, 6) ?: 3
        pickerLayout = if (savedInstanceState?.getBoolean("picker.list") == true) LibraryViewType.LIST else LibraryViewType.GRID
        // Starts on the album list only outside library mode with no folder to reopen; render
        // recomputes this each time.
        showingAlbums.value = !libraryMode && restoreFolder == null
        // Needs the albums and media adapters created just above, because both grids are built
        // around them.
        installCollections()

        b.btnMenu.isVisible = notes
        b.btnCreateAlbum.isVisible = false
        b.btnMenu.contentDescription = "Album picker settings"
        b.btnMenu.setOnClickListener { SettingsOffCanvas.newInstance(SettingsSortTarget.ALBUMS).show(parentFragmentManager, "picker-settings") }
        // Sort changes from the settings sheet re-render the list; preview-count changes only
        // refresh album previews. Both listeners are tied to viewLifecycleOwner.
        parentFragmentManager.setFragmentResultListener("settingsOffCanvasSortChanged", viewLifecycleOwner) { _, _ -> render() }
        parentFragmentManager.setFragmentResultListener("settingsOffCanvasPreviewCountChanged", viewLifecycleOwner) { _, _ -> albums.refreshPreviewCount() } 

        // A restored filter takes priority; otherwise initialMediaType from forNotes is used, or 0
        // when it is absent.
        mediaFilter = savedInstanceState?.getInt("picker.type") ?: (arguments?.getInt("initialMediaType", 0) ?: 0)
        
        b.layoutHeaderMusic.isVisible = notes
        // Each header tap toggles. Tapping the active type returns to 0: photos tapped twice goes
        // 0, then 1, then 0.
        b.layoutHeaderMusic.setOnClickListener { mediaFilter = if (mediaFilter == 2) 0 else 2; render() }
        b.layoutHeaderPhotos.setOnClickListener { mediaFilter = if (mediaFilter == 1) 0 else 1; render() }
        b.layoutHeaderVideos.setOnClickListener { mediaFilter = if (mediaFilter == 3) 0 else 3; render() }
        
        b.btnSystemFolderPicker.isVisible = true
        b.btnSystemFolderPicker.contentDescription = "Choose media with system file picker"
        b.btnSystemFolderPicker.setOnClickListener { 
            // MIME types follow the mode. Notes with the music filter ask for audio only, other
            // notes ask for any type. Type 0 asks for images and videos, type 3 for videos, and
            // anything else for images.
            val types = when {
                notes && mediaFilter == 2 -> arrayOf("audio/*")
                notes -> arrayOf("*/*")
                type == 0 -> arrayOf("image/*", "video/*")
                else -> arrayOf(if (type == 3) "video/*" else "image/*")
            }
            (if (multiple) documents else document).launch(types)
        }
 
        b.btnCancelMove.isVisible = true
        b.btnCancelMove.contentDescription = "Close media picker"
        // The close button also carries column controls whose step goes to stepColumns.
        b.btnCancelMove.showPickerColumnControls { step -> stepColumns(step) }
        b.btnCancelMove.setOnClickListener { dismiss() } 
        b.toolbar.setNavigationIcon(R.drawable.ic_go_back)
        // Back first leaves an open album and returns to the album list; it dismisses only when no
        // folder is open.
        b.toolbar.setNavigationOnClickListener { if (folder != null) { folder = null; render() } else dismiss() }
        if (multiple) {
            // The count is read from selectedCount; tapping Done sends the current selected URIs
            // through finish.
            val done = pickerAction {
                MediaPickerSelectionAction("Done", selectedCount.intValue, { finish(selected.values.toList()) })
            }
            // In album-picking mode Done floats as a 56dp bar at the sheet's bottom and both grids
            // get an 88dp destinationInset. Otherwise Done is centred in the toolbar.
            if (albumPicking) {
                val density = resources.displayMetrics.density
                b.root.addView(done, CoordinatorLayout.LayoutParams(MATCH_PARENT, (56 * density).toInt()).apply {
                    gravity = Gravity.BOTTOM; setMargins((16 * density).toInt(), 0, (16 * density).toInt(), (12 * density).toInt())
                })
                setBottomInset((88 * density).toInt())
            } else b.toolbar.addView(done, Toolbar.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }
        // Re-renders only when the text really changes, so setting the same query again does
        // nothing.
        headerSearch = SharedHeaderSearch(b.headerSearchView, onQueryChange = { value -> if (query != value) { query = value; render() } })
        headerSearch.query = query
        headerSearch.show(searchExpanded, false)

        // Two-letter rows are used only for notes in portrait orientation. hideKeyboard re-shows
        // the search in its current expanded state.
        AlphabetSearchStrip(
            parent = b.appBar,
            search = headerSearch,
            filter = alphabet,
            twoLetterRows = notes && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT,
            hideKeyboard = { headerSearch.show(searchExpanded, searchExpanded) },
            changed = { render() }
        ).also { strip ->
            strip.render(true)
            alphabetStrip = strip
        }

        // Lets a note attach the whole open album instead of picking single files.
        if (notes && !libraryMode && !albumPicking && arguments?.getString("noteFolder") == null && arguments?.getBoolean("filesOnly") != true) { 
            val density = resources.displayMetrics.density
            b.root.addView(pickerAction {
                val currentAlbum = attachableAlbum.value
                val label = if (currentAlbum == null) {
                    "Open an album to attach it"
                } else {
                    "Attach album · ${currentAlbum.name}"
                }
                // The action is disabled while no album is open. Because attachableAlbum is
                // Compose state set by render, the label follows the open folder.
                MediaPickerAlbumAction(label, { currentAlbum?.let(::attachWholeAlbum) }, currentAlbum != null)
            }, CoordinatorLayout.LayoutParams(
                MATCH_PARENT,
                (52 * density).toInt()
            ).apply {
                gravity = Gravity.BOTTOM
                setMargins((16 * density).toInt(), 0, (16 * density).toInt(), (12 * density).toInt())
            })
            // A 76dp inset for the 52dp action and its margins, applied to both grids.
            setBottomInset((76 * density).toInt())
        }
b.btnSearch.setOnClickListener { toggleSearch() } 
installSearchBack(headerSearch) { toggleSearch() }
media.selection = selection
        // Runs on every media selection change and rebuilds selected from the loaded item list,
        // using the GalleryProfiles-filtered list in notes mode. Ids missing from that list drop
        // out of selected and the Done count but stay in selection.
        selection.onChanged = {
            val byId = (if (notes) GalleryProfiles.media(requireContext(), library.mediaItems.value.orEmpty()) else library.mediaItems.value.orEmpty()).associateBy { it.id.toString() }
            selected.clear()
            selection.keys.forEach { id -> byId[id]?.let { item -> item.uri?.let { uri -> selected[item.id] = uri } } }
            if (albumPicking && !updatingAlbums) {
                // The flag covers the albumSelection.replace below, so the album listener takes
                // its else branch instead of adding or removing media again.
                updatingAlbums = true
                val media = byId.values.filter { it.uri != null }
                // An album counts as selected only when every media item in it that has a uri and
                // matches the current media filter is selected. Items are grouped by folderPath, or
                // by folderName when there is no path. Deselecting a single photo therefore unticks
                // its album.
                albumSelection.replace(media.groupBy { it.folderPath ?: it.folderName.orEmpty() }.mapValues { (_, items) -> items.filter { item -> mediaFilter == 0 || item.mediaType == mediaFilter } }.filterValues { it.isNotEmpty() && it.all { item -> selection.isSelected(item.id.toString()) } }.keys)
                updatingAlbums = false
                albums.refreshSelectionControls()
            }
            media.refreshMultiSelectControls()
            selectedCount.intValue = selected.size
        }
        if (albumPicking) {
            albums.selection = albumSelection
            albums.alwaysShowSelection = true
            // The diff base for album ticks. For example, previous {A} and now {A, B} give added
            // {B} and removed nothing.
            var previousAlbums = emptySet<String>()
            albumSelection.onChanged = {
                val selectedAlbums = albumSelection.keys.toSet()
                if (!updatingAlbums) {
                    // A user tick adds every item with a URI in an added album that passes
                    // mediaFilter. Items in a removed album are removed whatever their type.
                    val byAlbum = GalleryProfiles.media(requireContext(), library.mediaItems.value.orEmpty()).filter { it.uri != null }
                        .map { it to (it.folderPath ?: it.folderName.orEmpty()) }
                    val addedAlbums = selectedAlbums - previousAlbums
                    val removedAlbums = previousAlbums - selectedAlbums
                    // Quick share remembers whole albums so finish can report their paths.
                    if (quickShare) { sharedAlbums += addedAlbums; sharedAlbums -= removedAlbums }
                    val updated = selection.keys.toMutableSet()
                    byAlbum.forEach { (item, album) -> 
                        if (album in addedAlbums && (mediaFilter == 0 || item.mediaType == mediaFilter)) updated += item.id.toString()
                        if (album in removedAlbums) updated -= item.id.toString()
                    }
                    previousAlbums = selectedAlbums
                    selection.replace(updated)
                } else {
                    // Reached when the media listener rewrote albumSelection. Only the diff base
                    // moves, and quick-share albums no longer fully selected are dropped.
                    previousAlbums = selectedAlbums
                    if (quickShare) sharedAlbums.retainAll(selectedAlbums)
                }
                albums.refreshSelectionControls()
            }
        }
        // In single mode a tap finishes at once with that URI. Items without a URI ignore taps in
        // both modes.
        media.onPickMedia = { media -> media.uri?.let { uri -> if (multiple) selection.toggle(media.id.toString()) else finish(listOf(uri)) } } 
        // Opening an album scrolls the media grid to the top and clears the text and letter
        // filters, so the album is shown whole.
        albums.onAlbumClick = { album, _ ->
            mediaGrid.resetToTop()
            folder = album
            query = ""
            alphabet.clear()
            alphabetStrip?.render(true)
            headerSearch.query = ""
            render()
        } 
// Both LiveData sources re-render on any change, which also gives a pending restoreFolder another
// chance to match.
library.albums.observe(viewLifecycleOwner) { render() }
        library.mediaItems.observe(viewLifecycleOwner) { render() } 
        b.swipeRefresh.setOnRefreshListener { library.refreshMediaItems() }
        library.isLoadingMediaItemsMLD.observe(viewLifecycleOwner) { b.swipeRefresh.isRefreshing = showPullRefreshIndicator(b.swipeRefresh.isRefreshing, it == true) }
        // Albums are loaded from whatever media is already present, possibly none; media is loaded
        // only when its list is empty.
        if (library.albums.value.isNullOrEmpty()) library.loadAlbums(library.mediaItems.value.orEmpty())
        if (library.mediaItems.value.isNullOrEmpty()) library.loadMediaItems()
        // Saved quick-share albums and the saved selection are applied only after both selection
        // listeners are set up, so any change notice from selectAll reaches them.
        savedInstanceState?.getStringArrayList("quick.albums")?.let(sharedAlbums::addAll)
        savedInstanceState?.getLongArray("note.selection")?.map(Long::toString)?.let(selection::selectAll)
        
        // The priority header re-renders when its pin or favourite options change.
        if (notes && !libraryMode) PriorityHeader(viewLifecycleOwner, b.appBar, b.collapsingToolbar, scope = "albums", compactHeader = false, changed = ::render)
        render()
    } 
    /**
     * Rebuilds the header counts, title, visible list and empty state from the view model on each
     * call. It returns early until onViewCreated has created the media adapter.
     */
    private fun render() {
        if (!::media.isInitialized) return
        val noteItems = if (notes) GalleryProfiles.media(requireContext(), library.mediaItems.value.orEmpty()) else emptyList()
        // In notes mode albums are built by grouping items by folderPath or folderName, skipping
        // blank keys. For example, items under /x/Trip form an album named Trip whose id is
        // FileBrowser.stableId of that path.
        val noteAlbums = if (notes) noteItems.groupBy { it.folderPath ?: it.folderName.orEmpty() }
            .filterKeys(String::isNotBlank).map { (path, entries) ->
                Album(File(path).name, FileBrowser.stableId(path), entries, path)
            } else emptyList()
        // A pending folder is matched by folderPath. If no album matches, an empty placeholder
        // album with that path is opened. The pending path is cleared only once media has loaded,
        // so early renders keep trying to match.
        if (restoreFolder != null) {
            folder = (if (notes) noteAlbums else library.albums.value.orEmpty())
                .firstOrNull { it.folderPath == restoreFolder }
                ?: Album(File(restoreFolder!!).name, 0L, emptyList(), restoreFolder)
            if (library.mediaItems.value.orEmpty().isNotEmpty()) restoreFolder = null
        }
        val current = folder 
        val source = if (notes) noteItems else library.mediaItems.value.orEmpty()
        // Header counts use the type scope but ignore folder, search and mediaFilter. For example,
        // with type 3 the photo count is 0.
        val scopedSource = source.filter { item ->
            notes ||
                (type == 0 && (item.mediaType == 1 || item.mediaType == 3)) ||
                item.mediaType == type
        }
        setHeaderMediaCount(b.layoutHeaderPhotos, b.txtHeaderPhotoCount, scopedSource.count { it.mediaType == 1 })
        setHeaderMediaCount(b.layoutHeaderVideos, b.txtHeaderVideoCount, scopedSource.count { it.mediaType == 3 })
        if (notes) {
            val audioCount = scopedSource.count { it.mediaType == 2 }
            setHeaderMediaCount(b.layoutHeaderMusic, b.txtHeaderMusicCount, audioCount)
            // The music header stays visible only when the picker opened on the music filter. Its
            // count is shown only on screens at least 600dp wide that have audio.
            if (arguments?.getInt("initialMediaType", 0) != 2) b.layoutHeaderMusic.isVisible = false
            b.txtHeaderMusicCount.isVisible = audioCount > 0 && resources.configuration.screenWidthDp >= 600
            b.layoutHeaderMusic.contentDescription = "Music · $audioCount files"
        }
        AlbumMediaFilterButtons.renderButtons(b.layoutHeaderPhotos, b.layoutHeaderVideos, mediaFilter)
        attachableAlbum.value = current
        showingAlbums.value = current == null && !libraryMode 
        val visible = if (showingAlbums.value) { 
            b.collapsingToolbar.title = "Choose album" 
            
            // An album must match the query, the letter filter and the type scope. With
            // mediaFilter 2 it needs at least one audio item; otherwise it must match the header
            // filter through AlbumMediaFilter.
            val filtered = (if (notes) noteAlbums else library.albums.value.orEmpty()).filter { album -> album.name.contains(query, true) && AlphabetSearchFilter.matches(album.name, alphabet.selected) && AlbumMediaFilter.matches(type, album.photoCount, album.videoCount) && if (mediaFilter == 2) album.audioCount > 0 else AlbumMediaFilter.matches(mediaFilter, album.photoCount, album.videoCount) } 
            val context = requireContext()
            // Sorting uses the saved album sort mode; pinned and favourite keys are passed only
            // when the priority settings for albums turn them on.
            albums.submitList(MediaSortUtil.sortAlbums(
                filtered,
                SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, context),
                if (PrioritySorting.pins(context, "albums")) SettingsSharedPrefs.getPinnedAlbumKeys(context).toSet() else emptySet(),
                favoriteAlbumKeys = if (PrioritySorting.favorites(context, "albums")) AlbumFavorites.keys(context) else emptySet()
            )); filtered.size
        } else { 
            // Outside library mode this branch is reached only with an open folder.
            b.collapsingToolbar.title = if (libraryMode) "Library" else current!!.name
            
            val filtered = (if (notes) noteItems else library.mediaItems.value.orEmpty()).filter { item -> 
                val typeOk = if (notes) true else if (type == 0) item.mediaType == 1 || item.mediaType == 3 else item.mediaType == type
                // Items match the open album by folderPath, falling back to folderName against the
                // album's name. In library mode every item passes.
                val albumOk = if (libraryMode) true else (item.folderPath ?: item.folderName) == (current?.folderPath ?: current?.name)
                // Search uses nameRaw when present, so the text query and the letter filter see
                // the same name.
                val searchName = item.nameRaw ?: item.name.orEmpty()
                typeOk && albumOk && searchName.contains(query, true) && AlphabetSearchFilter.matches(item.nameRaw ?: item.name, alphabet.selected) && (mediaFilter == 0 || item.mediaType == mediaFilter) 
            } 
            media.submitList(filtered); filtered.size
        } 
        // Both branches give back the filtered size, so the empty state follows whichever list is
        // on screen.
        b.layoutNoData.root.isVisible = visible == 0 
    } 
    /**
     * Sends only the album path and name, with no URIs, under the same result key as a file pick.
     */
    private fun attachWholeAlbum(album: Album) { 
        parentFragmentManager.setFragmentResult(
            NOTES_RESULT,
            bundleOf("albumPath" to album.folderPath, "albumName" to album.name)
        )
        dismiss()
    } 

private fun setBottomInset(pixels: Int) { albumGrid.destinationInset = pixels; mediaGrid.destinationInset = pixels }
    /**
     * Collapsing the search clears its query; expanding keeps whatever text is there.
     */
    private fun toggleSearch() { searchExpanded = !searchExpanded; if (!searchExpanded) headerSearch.query = ""; headerSearch.show(searchExpanded, searchExpanded) }

    /**
     * Replaces the layout's RecyclerView with one SharedAndroidBrowseHost that holds a single
     * ComposeView. Both grids share that host, and the content draws whichever grid activeGrid
     * returns.
     */
    private fun installCollections() {
        val response = b.swipeRefresh
        response.removeView(b.recyclerView)
        val host = SharedAndroidBrowseHost(requireContext(), { activeGrid }).apply { setTag(R.id.keyboardPickerGrid, true) }
        val settleGridMotion: () -> Unit = { }
        val closeKeyboard: () -> Unit = { }
        val geometry: (Int) -> Unit = { width -> updateGeometry(width) }
        val description: (Int?) -> String = { "editor-media-picker" }
        val changeColumns: (String, Int) -> Unit = { _, step -> stepColumns(step) }

        // Both grids get the same geometry, description and column callbacks, so a column change
        // applies to albums and media alike.
        albumGrid = installCollection(
            host,
            albums,
            { albums.displayColumns },
            { albums.scrollTo(0) },
            settleGridMotion,
            closeKeyboard,
            geometry,
            description,
            changeColumns
        )
        mediaGrid = installCollection(
            host,
            media,
            { media.displayColumns },
            { media.scrollTo(0) },
            settleGridMotion,
            closeKeyboard,
            geometry,
            description,
            changeColumns
        )
        albums.attachCollection { position -> albumGrid.scrollTo(position) }
        media.attachCollection(host)
        // Seeds both adapters with the saved layout and column count before any width is known.
        updateGeometry(0)

        val content = ComposeView(requireContext()).apply {
            tag = "shared.editor-media-picker.collection"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Box(
                    Modifier
                        .fillMaxSize()
                        .nestedScroll(rememberNestedScrollInteropConnection())
                ) {
                    // Keying on showingAlbums makes Compose build a fresh subtree when switching
                    // lists, so state from one grid is not reused for the other.
                    key(showingAlbums.value) {
                        activeGrid.Content()
                    }
                }
            }
        }
        host.addView(content, FrameLayout.LayoutParams(-1, -1))
        b.swipeRefresh.addView(host, ViewGroup.LayoutParams(-1, -1))
        // Pull-to-refresh starts only when the active grid cannot scroll further back.
        b.swipeRefresh.setOnChildScrollUpCallback { _, _ -> activeGrid.state.canScrollBackward }
        b.mediaFastScroll.bindToShared(
            b.appBar,
            { activeGrid.state.canScrollBackward || activeGrid.state.canScrollForward },
            { activeGrid.scrollFraction() },
            { fraction -> activeGrid.scrollToFraction(fraction) }
        )
    }

    private fun installCollection(
        host: SharedAndroidBrowseHost,
        adapter: AndroidBrowseRows,
        displayColumns: () -> Int,
        openHeader: () -> Unit,
        settleMotion: () -> Unit,
        closeInput: () -> Unit,
        onGeometry: (Int) -> Unit,
        mediaSize: (Int?) -> String,
        changeColumns: (String, Int) -> Unit
    ) = SharedAndroidBrowseCollection(
        host,
        adapter,
        viewLifecycleOwner.lifecycleScope,
        1,
        0,
        0,
        settleMotion,
        closeInput,
        onGeometry,
        mediaSize,
        changeColumns,
        null,
        displayColumns,
        false,
        openHeader
    )

    /**
     * Applies the same layout and column count to both adapters, so switching between albums and
     * media keeps the same look.
     */
    private fun updateGeometry(viewportWidth: Int) {
        albums.viewTypeOverride = pickerLayout
        media.viewTypeOverride = pickerLayout
        albums.updateCollectionGeometry(viewportWidth, pickerColumns)
        media.updateCollectionGeometry(viewportWidth, pickerColumns)
    }

    private fun stepColumns(step: Int) {
        // Returns early when GridColumnTransition gives no transition; columns are capped at 6.
        val transition = GridColumnTransition.next(pickerLayout, pickerColumns, step, 6) ?: return
        pickerLayout = transition.layout
        pickerColumns = transition.columns
        // Re-lays out with the active grid's current width.
        updateGeometry(activeGrid.width)
    }

    /**
     * Wraps Compose action content in the shared theme. The composition is disposed when the view
     * tree's lifecycle is destroyed.
     */
    private fun pickerAction(content: @Composable () -> Unit) = ComposeView(requireContext()).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent { SharedAndroidTheme(this@apply, content) }
    }
    override fun onStart() { 
super.onStart()
// Fixes the sheet at 90% of the screen height and opens it expanded; a 2000px-tall screen gives
// 1800px.
dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { sheet -> sheet.layoutParams.height = (resources.displayMetrics.heightPixels * .9).toInt(); BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED } } 
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("picker.columns", pickerColumns)
        outState.putBoolean("picker.list", pickerLayout == LibraryViewType.LIST)
        outState.putStringArrayList("quick.albums", ArrayList(sharedAlbums))
        outState.putInt("picker.type", mediaFilter)
        val current = folder
        // Saves the open folder's path. With no open folder, or one without a folderPath, it keeps
        // any still-pending restoreFolder, so a recreation before media loads does not lose it.
        outState.putString("note.folder", current?.folderPath.takeIf { current != null } ?: restoreFolder)
        outState.putString("note.query", query)
        outState.putBoolean("picker.search", searchExpanded)
        outState.putStringArrayList("note.letters", ArrayList(alphabet.selected))
        // Saves the keys of selected, so ids not found in the loaded list are not carried over.
        outState.putLongArray("note.selection", selected.keys.toLongArray())
        super.onSaveInstanceState(outState)
    } 
    override fun onDestroyView() {
        // Guarded because the grids exist only if installCollections ran.
        if (::albumGrid.isInitialized) albumGrid.close()
        if (::mediaGrid.isInitialized) mediaGrid.close()
        super.onDestroyView()
    }

    companion object { 

/**
 * Fragment result key for both file picks and whole-album attaches.
 */
const val NOTES_RESULT = "notes-attachment-picker"
        /**
         * The plain factory stores only type and multiple; the other flags read as false.
         */
        fun create(type: Int = 1, multiple: Boolean = false) = EditorMediaPicker().apply { arguments = Bundle().apply { putInt("type", type); putBoolean("multiple", multiple) } }
        /**
         * Passes type -1; notes mode ignores type when filtering items.
         */
        fun forNotes(
            multiple: Boolean = true,
            folder: String? = null,
            mediaType: Int = 0,
            libraryMode: Boolean = false
        ) = create(-1, multiple).apply {
            requireArguments().putBoolean("notes", true)
            requireArguments().putBoolean("libraryMode", libraryMode)
            requireArguments().putString("noteFolder", folder)
            requireArguments().putInt("initialMediaType", mediaType)
        }
        /**
         * Multiple picks in notes mode. filesOnly hides the attach-album action, and quickShare
         * turns on album tracking for albumPaths.
         */
        fun forQuickShare() = forNotes().apply { requireArguments().putBoolean("filesOnly", true); requireArguments().putBoolean("quickShare", true) } 

    }
}
