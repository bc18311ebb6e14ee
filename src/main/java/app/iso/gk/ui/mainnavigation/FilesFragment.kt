/*
 * Runs the Files tab, a Hilt-injected fragment that browses storage in a shared browse collection
 * and acts on the files it shows. Data moves through two stages. reload starts FilesReloadTask
 * with the current location, the expanded folders and the settings. renderFiles then filters the
 * loaded fileRows by search text, letters, type and transfer mode on a background dispatcher, and
 * displayRows hands the result to the adapter. location (null for the storage overview) and
 * expanded are the state both stages read; they survive recreation through saved state, and
 * navigate, goUp, expand and collapseForEntry change them and reload. Move and copy keep the tab
 * in a folder-picking mode until finishTransfer passes the paths to the operations view model.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.FilesAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.offcanvas.FilesSettingsSheet
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.showSharedActionSheet
import app.iso.gk.ui.showSharedNameDialog
import app.iso.gk.ui.viewer.DocumentViewerIntents
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FilesEntry
import app.iso.gk.utils.FilesHeaderEntries
import app.iso.gk.utils.FilesViewerQueue
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSharing
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.showMessage
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.FilesOperationsViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.obvoto.shared.gestures.BrowseColumnTransition
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Files tab: browses the device's storage folder by folder, filters the listing, creates
 * folders, and moves, copies, shares or recycles the selected files and folders.
 */
@AndroidEntryPoint(Fragment::class)
class FilesFragment : Hilt_FilesFragment() {
    /**
     * Null between onDestroyView and the next onCreateView, and every use checks for that.
     */
    internal var binding: LayoutLibraryBinding? = null
    internal val favorites: FavoritesViewModel by activityViewModels()
    internal val operations: FilesOperationsViewModel by viewModels()
    private val moves: MoveMediaViewModel by activityViewModels()
    /**
     * Paths of the selected entries. It is created with the fragment and outlives views, but its
     * onChanged hook is set for each view.
     */
    internal val selection = GallerySelection()
    /** The browse collection; null while the fragment has no view, so late results are dropped. */
    internal var screen: SharedAndroidBrowseCollection? = null
    /**
     * Until this is set, changes to favorites and operations do not trigger a reload.
     */
    internal var rowsLoaded = false
    /**
     * The last loaded rows, before any filtering; renderFiles, open and Select all read them.
     */
    internal var fileRows: List<FileBrowser.Entry> = emptyList()
    /**
     * Cleared at each reload. While it is set, displayRows leaves the status text alone so the
     * error stays visible.
     */
    internal var locationError: String? = null
    /**
     * Set in onCreateView to the label of the no-data layout.
     */
    internal lateinit var status: TextView
    /** Whether the listing fits on screen, which keeps the bottom bar shown while scrolling. */
    var folderContentsFit = false
        private set
    /**
     * Path of the current folder; null is the overview of all storage roots.
     */
    private var location: String? = null
    /**
     * Folders opened inline in list layout. They are kept in insertion order and saved across
     * recreation.
     */
    private val expanded = linkedSetOf<String>()
    /**
     * Each new reload or render cancels the previous job, so a slower, older result cannot
     * overwrite a newer one.
     */
    private var reloading: Job? = null
    private var rendering: Job? = null
    /**
     * The latest music count. setExtraHeaderCountVisibility applies visibility to the music header
     * only while this is above zero.
     */
    private var musicCount = 0
    private var extraCountVisibility = View.VISIBLE
    /**
     * Compared with FilesEntry.generation on resume to detect that the tab was entered again.
     */
    private var entryGeneration = FilesEntry.generation
    /** Paths being moved or copied while a destination folder is chosen, with the copy flag. */
    private var transfer: Pair<List<String>, Boolean>? = null
    /**
     * Bottom bar that confirms or cancels a pending move or copy.
     */
    private var destination: SharedDestinationActions? = null
    private var headerSearch: SharedHeaderSearch? = null
    private var alphabetStrip: AlphabetSearchStrip? = null
    private val alphabet = AlphabetSearchFilter()
    /**
     * Filter inputs for renderFiles.
     */
    private var query = ""
    private var searchOpen = false
    /**
     * 0 means no type filter; the header buttons set 1 for photos, 3 for videos and 2 for music.
     */
    private var type = 0
    /**
     * Built on first use. It sends entry taps, expansion, folder creation and the item menu back
     * into this fragment through small callable helpers.
     */
    private val adapter by lazy {
        FilesAdapter(selection, OpenEntry(this)::invoke, ExpandEntry(this)::invoke, ::createFolder)
            .also { it.onItemActions = ShowItemActions(this)::invoke }
    }
    /**
     * Built on first use. Its lambdas read binding and screen when they are called, so after the
     * view is gone they see null.
     */
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            this,
            DrawerActions(this)::invoke,
            { count: Int -> "$count selected" },
            DrawerAction(this)::invoke,
            { selection.clear() },
            { binding?.root },
            { null },
            selection,
            { SelectedMediaFiles(this)() },
            { DrawerAttachments(this)() },
            { adapter },
            { position: Int -> screen?.scrollTo(position) },
            { px: Int -> screen?.selectionInset = px },
        )
    }
    /**
     * Disabled at first. displayRows enables it while a folder is open, so Back climbs folders and
     * at the overview falls through to the activity.
     */
    private val up = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = goUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved location wins; otherwise the notes.folder argument can open a folder directly.
        location = savedInstanceState?.getString("files.location") ?: arguments?.getString("notes.folder")
        savedInstanceState?.getStringArrayList("files.expanded")?.let(expanded::addAll)
        adapter.focusPath = arguments?.getString("files.focus")
        // Registered with this fragment as its owner, so the callback is removed when the fragment
        // is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, up)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LayoutLibraryBinding.inflate(inflater, container, false)
        this.binding = binding
        status = binding.layoutNoData.txtNoData
        // Controls of the shared library layout that this tab does not use are hidden.
        binding.btnEmptyRecycleBin.isVisible = false
        binding.btnMediaAccess.isVisible = false
        binding.searchView.isVisible = false
        installCollection(binding)
        // Cancel drops the transfer and redraws, and confirm calls finishTransfer. The bar is
        // pinned to the bottom of the coordinator root.
        destination = SharedDestinationActions(requireContext(), { transfer = null; renderTransfer(); renderFiles() }, ::finishTransfer).also {
            binding.root.addView(it.view, CoordinatorLayout.LayoutParams(-1, -2).apply { gravity = Gravity.BOTTOM })
        }
        return binding.root
    }

    /**
     * Takes the layout's RecyclerView out of swipeRefresh and puts a browse host there that holds
     * the Compose collection. The host reads screen through a lambda, so it sees null after
     * onDestroyView. folderAt maps a row position to that row's folder and falls back to the
     * current location.
     */
    private fun installCollection(binding: LayoutLibraryBinding) {
        val context = requireContext()
        binding.swipeRefresh.removeView(binding.recyclerView)
        val host = SharedAndroidBrowseHost(context, { screen })
        val collection = SharedAndroidBrowseCollection(
            host, adapter, viewLifecycleOwner.lifecycleScope, 1, 0, 0,
            onFirstVisible = {},
            onRowsChanged = { selectionDrawer.refreshPositions() },
            onWidthChanged = ::updateGeometry,
            folderAt = { position -> position?.let(adapter::folderAt) ?: location.orEmpty() },
            onPinch = { _, step -> pinch(step) },
            loopKey = null,
            columns = { adapter.preferredFileColumns() },
            closeRows = adapter::detachCollection,
            onContentFits = { folderContentsFit = it },
        )
        screen = collection
        adapter.attachCollection(host)
        host.addView(ComposeView(context).apply {
            tag = "shared.files.collection"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Box(Modifier.fillMaxSize().nestedScroll(rememberNestedScrollInteropConnection()), contentAlignment = Alignment.TopStart) {
                    collection.Content()
                }
            }
        }, FrameLayout.LayoutParams(-1, -1))
        binding.swipeRefresh.addView(host, ViewGroup.LayoutParams(-1, -1))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // Only a changed query re-renders, so repeats of the same text do no work.
        val search = SharedHeaderSearch(binding.headerSearchView, binding.appBar) { text -> if (query != text) { query = text; renderFiles() } }
        headerSearch = search
        alphabetStrip = AlphabetSearchStrip(binding.appBar, search, alphabet, false, "files", search::hideKeyboard) { renderFiles() }
        installSearchBack(search) { toggleSearch() }
        binding.btnSearch.setOnClickListener { toggleSearch() }
        binding.btnMenu.setOnClickListener { FilesSettingsSheet.show(requireActivity().supportFragmentManager) }
        binding.layoutHeaderPhotos.setOnClickListener { toggleType(1) }
        binding.layoutHeaderVideos.setOnClickListener { toggleType(3) }
        binding.layoutHeaderMusic.setOnClickListener { toggleType(2) }
        // Pull-to-refresh starts only when the collection cannot scroll back any further.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> screen?.state?.canScrollBackward == true }
        binding.swipeRefresh.setOnRefreshListener { reload() }
        adapter.setStorageRoots(FileBrowser.roots(requireContext()))
        // A result from the settings sheet triggers a reload, which reads the hidden and sort
        // settings fresh.
        requireActivity().supportFragmentManager.setFragmentResultListener(FilesSettingsSheet.RESULT, viewLifecycleOwner) { _, _ -> reload() }
        // Every selection change updates the drawer's count and the adapter's marks.
        selection.onChanged = {
            selectionDrawer.update(selection.size())
            adapter.refreshSelection()
        }
        // The title is rebuilt once operations stop being busy; a null value is ignored.
        operations.busy.observe(viewLifecycleOwner) { busy -> if (busy == false) updateLocationLabel() }
        // Each status message goes both to the empty-state label and to a message popup.
        operations.status.observe(viewLifecycleOwner) { message -> message?.let { status.text = it; requireContext().showMessage(it) } }
        operations.changes.observe(viewLifecycleOwner) { if (rowsLoaded) reload() }
        favorites.favorites.observe(viewLifecycleOwner) { if (rowsLoaded) reload() }
        renderTransfer()
        reload()
    }

    override fun onResume() {
        super.onResume()
        // A tap on the Files tab since the last visit starts again at the top folder.
        if (entryGeneration != FilesEntry.generation) collapseForEntry()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("files.location", location)
        // Copied into an ArrayList because the bundle stores string lists as ArrayList.
        outState.putStringArrayList("files.expanded", ArrayList(expanded))
    }

    override fun onDestroyView() {
        // The jobs are cancelled and screen is closed before binding is cleared, so no pending
        // result draws into a dead view. onChanged is cleared because selection outlives the view.
        reloading?.cancel()
        rendering?.cancel()
        screen?.close()
        screen = null
        selection.onChanged = null
        selectionDrawer.dismiss()
        headerSearch = null
        alphabetStrip = null
        destination = null
        binding = null
        super.onDestroyView()
    }

    /**
     * These settings are read fresh on each call, so changes from the settings sheet apply on the
     * next load.
     */
    private fun hidden() = SettingsSharedPrefs.shouldShowHiddenMedia(requireContext())
    private fun sort() = SettingsSharedPrefs.getSortMode(SettingsSortTarget.FILES, requireContext()).name
    private fun layout() = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.FILES, requireContext())

    private fun reload() {
        // Without a context nothing loads. The task gets the application context rather than the
        // activity.
        val context = context?.applicationContext ?: return
        locationError = null
        reloading?.cancel()
        reloading = viewLifecycleOwner.lifecycleScope.launch {
            // Copies of location and expanded are passed, so later changes to them do not affect a
            // load that is already running.
            FilesReloadTask(context, this@FilesFragment, location.orEmpty(), expanded.toSet(), hidden(), sort()).reload()
        }
    }

    /** Filters the loaded rows by search, letters and type, then shows them with their counts. */
    internal fun renderFiles() {
        // The inputs are captured on the main thread before the coroutine starts, so each pass
        // filters one consistent snapshot.
        val rows = fileRows
        val text = query
        val letters = alphabet.selected
        val kind = type
        val destinationOnly = transfer != null
        val indexed = (requireActivity().application as App).libraryViewModel.mediaItems.value.orEmpty()
        rendering?.cancel()
        rendering = viewLifecycleOwner.lifecycleScope.launch {
            // Three background passes: text and letter matching, then type and destination-only
            // filtering, then counts over the matched rows. From the last pass, only the counts
            // are kept.
            val matched = withContext(Dispatchers.Default) { FilesRenderMatched(rows, text, letters).compute() }
            val visible = withContext(Dispatchers.Default) { FilesRenderVisible(matched, kind, destinationOnly).compute() }
            val (counts, _) = withContext(Dispatchers.Default) { with(FilesRenderPrepared(matched, indexed, visible)) { compute() } }
            // If the view was destroyed while filtering ran, the pass ends here.
            val binding = binding ?: return@launch
            // counts is indexed by the same type codes, 1 for photos, 3 for videos and 2 for
            // music; a missing code counts as 0.
            musicCount = counts.getOrElse(2) { 0 }
            setHeaderMediaCount(binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount, counts.getOrElse(1) { 0 })
            setHeaderMediaCount(binding.layoutHeaderVideos, binding.txtHeaderVideoCount, counts.getOrElse(3) { 0 })
            setHeaderMediaCount(binding.layoutHeaderMusic, binding.txtHeaderMusicCount, musicCount)
            // Once music is present, the music header follows the visibility set through
            // setExtraHeaderCountVisibility.
            if (musicCount > 0) binding.layoutHeaderMusic.visibility = extraCountVisibility
            displayRows(location.orEmpty(), expanded.toSet(), visible)
        }
    }

    internal fun displayRows(path: String, expandedCopy: Set<String>, rows: List<FileBrowser.Entry>) {
        val binding = binding ?: return
        adapter.grid = layout() != LibraryViewType.LIST
        adapter.submitLocation(path.ifEmpty { null }, rows) { expanded.retainAll(expandedCopy + expanded) }
        // The status text changes only when no load error is showing. With any filter active it
        // says nothing matched, rather than that the folder is empty.
        binding.layoutNoData.root.isVisible = rows.isEmpty()
        if (rows.isEmpty() && locationError == null) status.text = when {
            query.isNotBlank() || alphabet.selected.isNotEmpty() || type != 0 -> "No matching files"
            else -> "This folder is empty"
        }
        // Back is intercepted only while a folder is open.
        up.isEnabled = location != null
    }

    internal fun updateLocationLabel() {
        val binding = binding ?: return
        // While a transfer is pending, the title asks for a destination instead of naming the
        // location.
        binding.collapsingToolbar.title = if (transfer != null) "Choose a folder" else FilesHeaderEntries.overview(location, FileBrowser.roots(requireContext()))
    }

    internal fun setExtraHeaderCountVisibility(visibility: Int) {
        extraCountVisibility = visibility
        if (musicCount > 0) binding?.layoutHeaderMusic?.visibility = visibility
    }

    /** Re-entering the tab starts at the top folder with folders collapsed and nothing selected. */
    fun collapseForEntry() {
        entryGeneration = FilesEntry.generation
        // The generation is recorded first, so even when there is nothing to reset the next resume
        // does not reset again.
        if (location == null && expanded.isEmpty()) return
        location = null
        expanded.clear()
        selection.clear()
        // Without a view the reset state simply waits for the reload in onViewCreated.
        if (view != null) reload()
    }

    /**
     * Each folder change clears the selection, scrolls to the top, and refreshes the title and the
     * transfer bar (whose confirm depends on location) before loading.
     */
    private fun navigate(path: String?) {
        location = path
        selection.clear()
        screen?.resetToTop()
        updateLocationLabel()
        renderTransfer()
        reload()
    }

    private fun goUp() {
        val current = location ?: return
        // For example, with the root /storage/emulated/0, going up from /storage/emulated/0/DCIM
        // gives that root, going up from the root itself gives null, and a parent outside every
        // root also gives null.
        val roots = FileBrowser.roots(requireContext()).map { it.path }
        // A storage root goes back to the overview of all storage.
        navigate(if (current in roots) null else File(current).parent?.takeIf { parent -> roots.any { FileBrowser.within(parent, it) } })
    }

    private fun toggleSearch() {
        val search = headerSearch ?: return
        searchOpen = !searchOpen
        // Closing the search also clears its query text.
        if (!searchOpen) search.query = ""
        search.show(searchOpen, searchOpen)
        alphabetStrip?.render(searchOpen)
    }

    private fun toggleType(kind: Int) {
        // Tapping the active type again turns the filter off.
        type = if (type == kind) 0 else kind
        renderFiles()
    }

    fun open(entry: FileBrowser.Entry) {
        // A folder is opened by navigating into it; files are resolved off the main thread.
        if (entry.directory) return navigate(entry.path)
        val context = requireContext()
        val indexed = (requireActivity().application as App).libraryViewModel.mediaItems.value.orEmpty()
        viewLifecycleOwner.lifecycleScope.launch {
            val (siblings, position) = withContext(Dispatchers.IO) {
                // The siblings are the loaded rows that share the tapped entry's parent folder.
                // The resolver returns them as media items together with the tapped entry's
                // position.
                FilesViewerQueue.resolve(context, fileRows.filter { File(it.path).parent == File(entry.path).parent }, entry, indexed)
            }
            val item = siblings[position]
            // A document opens alone in the document viewer.
            if (DocumentViewerIntents.isDocument(item)) return@launch startActivity(DocumentViewerIntents.create(context, item))
            // Photos, videos and music open in the viewer with their folder neighbours.
            val media = siblings.filterNot(DocumentViewerIntents::isDocument)
            // The non-document siblings, and the item's index among them, are stored on App and
            // LibraryFragment before the viewer starts.
            App.mediaItems = media
            LibraryFragment.currentPosition = media.indexOf(item)
            startActivity(Intent(context, VideoPlayerActivity::class.java).setDataAndType(item.uri, item.mimeType).putExtra("MediaKey", item))
        }
    }

    /** List layout shows a folder's contents below it; the grid opens the folder instead. */
    fun expand(entry: FileBrowser.Entry) {
        if (!entry.directory) return open(entry)
        if (layout() != LibraryViewType.LIST) return navigate(entry.path)
        // Toggles the folder: remove returns false when the path was not expanded, and then it is
        // added.
        if (!expanded.remove(entry.path)) expanded += entry.path
        reload()
    }

    private fun createFolder(parent: FileBrowser.Entry) {
        // The typed name goes to operations.create under the parent entry's path.
        showSharedNameDialog(requireActivity(), "New folder", "") { name -> operations.create(parent.path, name) }
    }

    fun showItemActions(entry: FileBrowser.Entry) {
        // Actions for a single entry. Only the Select or Deselect label depends on the current
        // selection.
        val actions = buildList<Pair<String, () -> Unit>> {
            add("Open" to { open(entry) })
            add((if (selection.isSelected(entry.path)) "Deselect" else "Select") to { selection.toggle(entry.path) })
            if (entry.directory) add("New folder inside" to { createFolder(entry) })
            add("Move" to { startTransfer(listOf(entry.path), false) })
            add("Copy" to { startTransfer(listOf(entry.path), true) })
            add("Move to Recycle Bin" to { recycle(listOf(entry.path)) })
        }
        showSharedActionSheet(requireActivity(), entry.name, actions)
    }

    internal fun actions(): List<SelectionOffCanvas.Action> = listOf(
        SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all),
        SelectionOffCanvas.Action(R.id.actionMove, R.drawable.ic_move, R.string.move),
        SelectionOffCanvas.Action(R.id.btnCopy, R.drawable.ic_copy_media, R.string.copy_media),
        SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share),
        SelectionOffCanvas.Action(R.id.actionPin, R.drawable.ic_pin, R.string.pin),
        SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete),
    )

    internal fun action(id: Int) {
        // With an empty selection every action is ignored, Select all included.
        val chosen = selection.keys.toList()
        if (chosen.isEmpty()) return
        val context = requireContext().applicationContext
        // Any id not listed here goes to ActionForMetadata; the selection is cleared and the list
        // reloaded only when it reports true.
        when (id) {
            // Selects every loaded row, including rows the current filters hide.
            R.id.actionSelectAll -> selection.selectAll(fileRows.map { it.path })
            R.id.actionMove -> startTransfer(chosen, false)
            R.id.btnCopy -> startTransfer(chosen, true)
            R.id.actionDelete -> recycle(chosen)
            R.id.actionShare -> viewLifecycleOwner.lifecycleScope.launch {
                // Any failure, including having no plain files to share, shows a hint.
                // CancellationException is rethrown so that cancelling the view's scope still
                // stops the coroutine.
                runCatching {
                    // Only sources for which isFile holds are shared.
                    val files = withContext(Dispatchers.IO) { ActionForSources(chosen, context)().filter { it.isFile } }
                    val items: List<MediaItemObj> = withContext(Dispatchers.IO) { ActionForMediaItems(files, context)() }
                    startActivity(MediaSharing.quickShareIntent(requireContext(), MediaSharing.intent(requireContext(), items)))
                }.onFailure { if (it is CancellationException) throw it; requireContext().showMessage("Choose files to share") }
            }
            else -> viewLifecycleOwner.lifecycleScope.launch {
                // Pins and other metadata actions apply to the selected paths.
                if (withContext(Dispatchers.IO) { ActionForMetadata(context, id, chosen)() }) { selection.clear(); reload() }
            }
        }
    }

    /**
     * A plan with no items and no folders only shows a message. Otherwise
     * RecycleSelectionController is asked to confirm, and the selection is cleared right after
     * that call.
     */
    private fun recycle(paths: List<String>) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Preparing the plan can throw. That failure is shown as a message, while cancellation
            // is rethrown.
            runCatching { operations.recyclePlan(paths) }
                .onSuccess { plan ->
                    if (plan.items.isEmpty() && plan.folders.isEmpty()) return@onSuccess requireContext().showMessage("Nothing to move to the Recycle Bin")
                    RecycleSelectionController.confirm(this@FilesFragment, plan.items, plan.folders)
                    selection.clear()
                }
                .onFailure { if (it is CancellationException) throw it; requireContext().showMessage(it.message ?: "Could not prepare these files") }
        }
    }

    /** Move and copy pick their destination in this tab: only folders are shown until confirmed. */
    private fun startTransfer(paths: List<String>, copy: Boolean) {
        // The selection is cleared because the paths now live in transfer; renderFiles then shows
        // only folders.
        transfer = paths to copy
        selection.clear()
        renderTransfer()
        renderFiles()
    }

    private fun finishTransfer() {
        val (paths, copy) = transfer ?: return
        // The storage overview, where location is null, cannot be a destination. The transfer
        // stays pending so that a folder can still be opened.
        val target = location ?: return requireContext().showMessage("Open the destination folder first")
        transfer = null
        renderTransfer()
        operations.transfer(paths, target, copy, moves)
    }

    private fun renderTransfer() {
        val actions = destination ?: return
        val pending = transfer
        actions.view.isVisible = pending != null
        actions.label = if (pending?.second == true) "Copy here" else "Move here"
        // Confirm is enabled only while a transfer is pending and a folder is open.
        actions.enabled = pending != null && location != null
        updateLocationLabel()
    }

    /**
     * Recomputes the visible columns when the collection's width changes. The pixel width is
     * converted to dp for the maximum; for example, 1080 px at density 2.625 gives 411 dp.
     */
    private fun updateGeometry(width: Int) {
        val binding = binding ?: return
        val context = requireContext()
        val landscape = WindowLayoutUtil.shouldUseLandscapeColumns(context)
        val columns = SplitPaneSettings.browseColumns(binding.root, SettingsSortTarget.FILES, landscape)
        val widthDp = (width / resources.displayMetrics.density).toInt()
        val maximum = GridColumnTransition.displayMaximum(SettingsSortTarget.FILES, context, GridColumnTransition.maximum(SettingsSortTarget.FILES, widthDp))
        adapter.updateCollectionGeometry(width, BrowseColumnTransition.visibleColumns(layout(), columns, maximum), landscape)
    }

    /**
     * Asks GridColumnTransition for the next layout and column count, starting from the current
     * columns capped at the maximum; null means the pinch changes nothing. The result is saved to
     * settings, the geometry is refreshed, and the rows are reloaded.
     */
    private fun pinch(step: Int) {
        val binding = binding ?: return
        val context = requireContext()
        val width = screen?.width ?: return
        val maximum = GridColumnTransition.displayMaximum(SettingsSortTarget.FILES, context,
            GridColumnTransition.maximum(SettingsSortTarget.FILES, (width / resources.displayMetrics.density).toInt()))
        val result = GridColumnTransition.next(layout(), adapter.preferredFileColumns().coerceAtMost(maximum), step, maximum) ?: return
        SplitPaneSettings.saveBrowseColumns(binding.root, SettingsSortTarget.FILES, WindowLayoutUtil.shouldUseLandscapeColumns(context), result.columns)
        SettingsSharedPrefs.setLibraryViewType(SettingsSortTarget.FILES, result.layout, context)
        screen?.refreshGeometry()
        reload()
    }
}

/**
 * Rows of one folder, or of the storage overview for a blank path, with folder details, pins and
 * favorites. Failures come back as the result, for the screen to show.
 */
internal fun loadFileRows(
    context: Context,
    path: String,
    expanded: Set<String>,
    hidden: Boolean,
    sort: String,
    favoritePaths: Set<String>,
): Result<List<FileBrowser.Entry>> = runCatching {
    // runCatching turns any exception from FileBrowser.rows into a failed Result. The grid flag is
    // read from settings at call time.
    FileBrowser.rows(
        context,
        path.ifEmpty { null },
        expanded,
        hidden,
        sort,
        SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.FILES, context) != LibraryViewType.LIST,
        favoritePaths = favoritePaths,
    )
}
