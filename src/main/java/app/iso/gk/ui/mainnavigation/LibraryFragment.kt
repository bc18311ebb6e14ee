package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.installStreamShelf
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridRecyclePermissions
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaTypeFilterPrefs
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.ViewerReturnFocus
import app.iso.gk.utils.ViewerSelectionSync
import app.iso.gk.utils.getVisualMediaPermissions
import app.iso.gk.utils.hasLimitedVisualMediaAccess
import app.iso.gk.utils.hasVisualMediaAccess
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.showDeleteMedias
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.iso.gk.viewmodel.MoveOrigin
import app.obvoto.shared.screens.showPullRefreshIndicator
import dagger.hilt.android.AndroidEntryPoint
import java.io.Closeable
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

@AndroidEntryPoint(Fragment::class)
class LibraryFragment : Hilt_LibraryFragment() {
    private lateinit var binding: LayoutLibraryBinding
    private lateinit var emptyState: SharedBrowserEmptyState
    /**
     * The view model comes from the App instance rather than a ViewModel provider, so its list
     * outlives this fragment. It is lazy because the activity is not available at construction.
     */
    internal val viewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()
    private val moveMediaViewModel: MoveMediaViewModel by activityViewModels()
    /**
     * The adapter belongs to the fragment, not the view, so it is reused when the view is
     * recreated.
     */
    private val adapter by lazy {
        LibraryAdapter(requireActivity())
    }
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var startup: FirstScreenSnapshot<MediaItemObj>? = null
    private var preparationJob: Job? = null
    private val viewerReturnFocus = ViewerReturnFocus(this)
    private val searchHelper by lazy { MediaSearchHelper.forMedia(lifecycleScope) }
    private val selection = GallerySelection()
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            fragment = this,
            actionsProvider = ::buildSelectionActions,
            countTextProvider = { count -> "$count " + getString(if (count == 1) R.string.item else R.string.items) },
            onActionClicked = ::onSelectionAction,
            onCleared = { CrossAlbumSelection.clear(); selection.clear() },
            insetTargetProvider = { if (::binding.isInitialized) binding.root else null },
            gridProvider = { null },
            selection = selection,
            selectedMediaItems = { selectedMedia() },
            selectionPositions = { adapter },
            scrollToSelection = { sharedCollection?.scrollTo(it) },
            selectionInsetChanged = { sharedCollection?.selectionInset = it }
        )
    }
    private lateinit var headerSearch: SharedHeaderSearch
    private var alphabetStrip: AlphabetSearchStrip? = null
    private var searchExpanded = false
    private var searchQuery = ""      // current query — survives rotation via savedInstanceState
    private val alphabet = AlphabetSearchFilter()
    /**
     * Activity-result launchers must be registered before the fragment is created, which is why
     * this is a field initializer.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->

            // Exit if view destroyed
            if (view == null) return@registerForActivityResult
            // Ask VM to refresh after user choice
            viewModel.refreshVisualMediaAccess(
                limitedAccess = true
            )
            if (hasVisualMediaAccess(requireContext())) {
                activateMediaAccess()
            } else {
                permissionsDenied()
            }
        }

    /**
     * This same key scopes the stored media-type filter, so the filter persists across recreation.
     */
    private val mediaFilterScope: String get() = "library"

    private var activeMediaTypeFilter: Int?
        get() = MediaTypeFilterPrefs.get(requireContext(), mediaFilterScope)
        set(value) = MediaTypeFilterPrefs.set(requireContext(), mediaFilterScope, value)

    companion object {
        /** Log a scroll trace when the first visible index moves this far. */
        private const val SCROLL_LOG_ITEM_INTERVAL = 200
        var currentPosition: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state the grid starts at one pass, index 0 and offset 0.
        loopPasses = savedInstanceState?.getInt("grid.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("library.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("library.shared.offset") ?: 0
        // Restore search and alphabet state.
        savedInstanceState?.apply {
            searchQuery = getString("library.search.query").orEmpty()
            searchExpanded = getBoolean("library.search.expanded")
            // A query is kept only while the search bar is open. A collapsed search always
            // restores with an empty query.
            if (!searchExpanded) searchQuery = ""
            getStringArrayList("library.search.letters")?.forEach { alphabet.toggle(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The live grid state takes priority. When the view is already destroyed, for example on
        // the back stack, the values captured in onDestroyView are saved instead.
        outState.putInt("grid.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt(
            "library.shared.index",
            sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex
        )
        outState.putInt(
            "library.shared.offset",
            sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset
        )
        outState.putString("library.search.query", searchQuery)
        outState.putBoolean("library.search.expanded", searchExpanded)
        // putStringArrayList needs an ArrayList, so the selected letters are copied into one.
        outState.putStringArrayList("library.search.letters", ArrayList(alphabet.selected))
    }

    /**
     * This runs after onViewCreated, so headerSearch already exists. The saved search state is
     * read again here to redraw the search chrome and resubmit the filtered list.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Re-render search chrome and re-submit the filtered list for the
        // restored query/expanded/letter state.
        savedInstanceState?.apply {
            searchQuery = getString("library.search.query").orEmpty()
            searchExpanded = getBoolean("library.search.expanded")
            if (!searchExpanded) {
                searchQuery = ""
            }
        }
        renderSearchControls()
        submitLibraryItems(viewModel.mediaItems.value.orEmpty())
    }

    /** Creates the header search and the alphabet strip. */
    private fun setupAlphabetStrip() {
        headerSearch = SharedHeaderSearch(
            placeholder = binding.headerSearchView,
            collapseHeaderOnFocus = binding.appBar,
            onQueryChange = ::onQueryChanged
        )
        alphabetStrip = AlphabetSearchStrip(
            binding.appBar,
            headerSearch,
            alphabet,
            visibilityScope = "library",
            hideKeyboard = headerSearch::hideKeyboard,
            changed = { submitLibraryItems(viewModel.mediaItems.value.orEmpty()) }
        )
        renderSearchControls()
    }

    /**
     * An unchanged query returns early, so the pipeline is not cancelled and restarted for
     * nothing.
     */
    private fun onQueryChanged(query: String) {
        if (searchQuery == query) return
        searchQuery = query
        submitLibraryItems(viewModel.mediaItems.value.orEmpty())
    }

    private fun renderSearchControls(showKeyboard: Boolean = false) {
        headerSearch.query = searchQuery
        headerSearch.show(searchExpanded, showKeyboard)
        GridScreenUi.renderSearchChrome(
            binding.layoutHeaderMediaCounts,
            binding.btnSearch,
            searchExpanded,
            alphabetStrip
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = LayoutLibraryBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = getString(R.string.library)
        emptyState = SharedBrowserEmptyState(
            binding = binding.layoutNoData,
            iconResource = R.drawable.ic_library,
            initialMessage = getString(R.string.no_library)
        )
        installSharedCollection()
        binding.btnMenu.visibility = View.GONE
        return binding.root
    }

    private fun installSharedCollection() {
        sharedCollection = installSharedMediaCollection(
            binding = binding,
            adapter = adapter,
            scope = viewLifecycleOwner.lifecycleScope,
            target = SettingsSortTarget.LIBRARY,
            loopKey = "LibraryForwardLoop",
            viewTag = "shared.library.collection",
            passes = loopPasses,
            firstIndex = sharedIndex,
            firstOffset = sharedOffset,
            onScroll = ::onSharedScroll,
            onRowsChanged = {
                selectionDrawer.refreshPositions()
                viewerReturnFocus.rowsChanged()
            },
            interactionEnabled = { startup?.preview != true },
            showHeaderColumnControls = true
        )
    }

    private var loopPasses = 1
    private var sharedIndex = 0
    private var sharedOffset = 0
    /** First visible index last emitted to debug log (for periodic scroll traces). */
    private var lastLoggedScrollFirstVisible = -1
    private var favoriteIds: Set<Long> = emptySet()

    fun onSharedScroll() {
        val grid = sharedCollection ?: return
        val first = grid.state.firstVisibleItemIndex
        // Traces are throttled to one per 200 items moved. lastLoggedScrollFirstVisible starts at
        // -1, so the first trace fires at index 199, then at 399 from there.
        if (kotlin.math.abs(first - lastLoggedScrollFirstVisible) < SCROLL_LOG_ITEM_INTERVAL) return
        lastLoggedScrollFirstVisible = first
        val last = grid.state.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        LibraryDebugLog.mark(
            requireContext(),
            "fragment.library.scroll",
            "first=$first last=$last adapterItems=${adapter.itemCount} mediaItems=${adapter.currentList.size}"
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        installStreamShelf(binding.appBar, true)
        sharedCollection?.let { grid ->
            viewerReturnFocus.attach(
                adapter = adapter,
                list = grid
            )
        }
        updateHeaderFilterState()
        setupAlphabetStrip()
        startup = FirstScreenSnapshot(
            fragment = this,
            scope = "library-visual",
            hasItems = { adapter.currentList.isNotEmpty() }
        ) { onFirstPage(it) }
        PriorityHeader(
            owner = viewLifecycleOwner,
            appBar = binding.appBar,
            header = binding.collapsingToolbar,
            scope = "library",
            findDuplicates = { openLibraryDuplicates() },
            changed = {
                submitLibraryItems(viewModel.mediaItems.value.orEmpty())
            },
            compactHeader = true
        )
        checkStoragePermissions()
        setUpTracker()
        setListeners()
        installSearchBack(
            search = headerSearch,
            close = ::toggleHeaderSearch
        )
        setSortingListener()
    }

    private fun onFirstPage(page: List<MediaItemObj>) {
        // While the startup preview is showing, the grid is not interactive.
        adapter.setCollectionInteractive(startup?.preview != true)
        if (!hasVisualMediaAccess(requireContext())) {
            permissionsDenied()
        } else {
            libraryResultIsEmpty = page.isEmpty()
            adapter.submitList(page)
            binding.layoutNoData.root.visibility = if (page.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun setListeners() {
        binding.layoutHeaderMusic.setOnClickListener {
            // Tapping the filter that is already active clears it to null, which means no type
            // filter. Photos and videos follow the same rule through toggleMediaTypeFilter.
            activeMediaTypeFilter = if (activeMediaTypeFilter == 2) {
                null
            } else {
                2
            }
            updateHeaderFilterState()
            submitLibraryItems(viewModel.mediaItems.value.orEmpty())
        }
        binding.layoutHeaderPhotos.setOnClickListener {
            toggleMediaTypeFilter(1)
        }

        binding.layoutHeaderVideos.setOnClickListener {
            toggleMediaTypeFilter(3)
        }
        binding.btnMenu.setOnClickListener {
            activity?.let { fm ->
                SettingsOffCanvas.newInstance(SettingsSortTarget.LIBRARY)
                    .show(fm.supportFragmentManager, "settings")
            }
        }
        binding.btnSearch.setOnClickListener { toggleHeaderSearch() }
        binding.swipeRefresh.setOnRefreshListener {
            viewModel.refreshMediaItems()
        }
    }

    private fun toggleHeaderSearch() {
        searchExpanded = !searchExpanded

        // searchQuery is changed only through onQueryChanged. Collapsing clears the field's text
        // and leaves the stored query to that callback.
        if (!searchExpanded) headerSearch.query = ""

        renderSearchControls(showKeyboard = searchExpanded)
    }

    private fun setSortingListener() {
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasSortChanged",
            viewLifecycleOwner
        ) { _, result ->
            if (result.getString("sortTarget") == "LIBRARY") {
                // Read the sort mode from prefs and apply it
                val mode = SettingsSharedPrefs.getSortMode(SettingsSortTarget.LIBRARY, requireContext())
                viewModel.applyLibrarySort(mode)
            }
        }
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "settingsOffCanvasViewTypeChanged",
            viewLifecycleOwner,
        ) { _, _ ->
            sharedCollection?.refreshGeometry()
        }
    }

    fun buildSelectionActions(): List<SelectionOffCanvas.Action> {
        return buildList {
            add(SelectionOffCanvas.Action(R.id.actionPin, R.drawable.ic_pin, R.string.pin))
            // Pin is always offered. Unpin is added only when at least one selected item is
            // already in the pin store.
            if (
                selectedMedia().any {
                    PinStore.media(requireContext()).contains(MediaArrivals.identity(it))
                }
            ) {
                add(SelectionOffCanvas.Action(R.id.actionUnpin, R.drawable.ic_unpin, R.string.unpin))
            }
            add(
                SelectionOffCanvas.Action(
                    R.id.actionFavorite,
                    R.drawable.ic_action_favorite,
                    R.string.selection_favorite
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.actionSelectAll,
                    R.drawable.ic_check,
                    R.string.select_all
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.btnCopy,
                    R.drawable.ic_copy_media,
                    R.string.copy_media
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.actionMove,
                    R.drawable.ic_move,
                    R.string.move
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.actionRename,
                    R.drawable.ic_rename,
                    R.string.rename
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.actionCreateVideo,
                    R.drawable.ic_create_video,
                    SelectionActions.editActionLabel(selectedMedia())
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.actionHide,
                    R.drawable.ic_hide,
                    R.string.hide
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.actionExclude,
                    R.drawable.ic_exclude,
                    R.string.exclude
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.actionShare,
                    R.drawable.ic_share,
                    R.string.share
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.btnDetails,
                    R.drawable.ic_info,
                    R.string.details
                )
            )
            add(
                SelectionOffCanvas.Action(
                    R.id.actionDelete,
                    R.drawable.ic_delete,
                    R.string.delete
                )
            )
        }
    }

    fun selectedMedia(): List<MediaItemObj> =
        CrossAlbumSelection.selected(adapter.currentList)

    fun onSelectionAction(id: Int) {
        when (id) {
            R.id.actionSelectAll -> selectAllMedia()
            R.id.actionCreateVideo -> viewerReturnFocus.edit(selectedMedia())
            R.id.actionMove -> moveSelectedMedia()
            R.id.btnCopy -> moveSelectedMedia(true)
            R.id.actionRename -> {
                val selectedMedia =
                    selectedMedia()
                // The selected items are captured before the selection may be cleared, so the
                // rename still receives them.
                if (!CrossAlbumSelection.keepsDrawerOpen()) selection.clear()
                SelectionActions.renameMedia(this, selectedMedia) {}
            }

            R.id.actionPin, R.id.actionUnpin -> {
                val selectedMedia =
                    selectedMedia()
                // The pin store update runs first in the coroutine. The list is resubmitted only
                // afterwards, so pin-first ordering sees the new pins.
                viewLifecycleOwner.lifecycleScope.launch {
                    PinStore.updateMedia(
                        requireContext(),
                        selectedMedia,
                        id == R.id.actionPin
                    )
                    if (!CrossAlbumSelection.keepsDrawerOpen()) selection.clear()
                    submitLibraryItems(viewModel.mediaItems.value.orEmpty())
                }
            }

            R.id.actionDelete -> deleteMedia()
            R.id.actionHide, R.id.actionExclude -> {
                val selectedMedia =
                    selectedMedia()
                SelectionActions.conceal(
                    requireContext(),
                    selectedMedia,
                    id == R.id.actionHide
                )
                // Hide and exclude always clear the selection, whatever keepsDrawerOpen reports,
                // and remove the items from the view model's list.
                selection.clear()
                viewModel.removeMediaItems(selectedMedia)
            }

            R.id.actionShare -> shareMedias()
            R.id.actionFavorite -> addToFavorites()
            R.id.btnDetails -> SelectionActions.details(this, selectedMedia())
        }
    }

    private fun setUpTracker() {
        adapter.setSelection(selection)
        selection.onChanged = {
            // The cross-album selection is synced before the drawer reads
            // App.viewerSelectedMediaIds for its count.
            CrossAlbumSelection.sync(adapter.currentList, selection)
            selectionDrawer.update(
                App.viewerSelectedMediaIds.size,
                CrossAlbumSelection.keepsDrawerOpen()
            )
            adapter.refreshMultiSelectControls()
        }
    }

    private fun checkStoragePermissions() {
        // When appearance setup is offered, the permission check stops here and nothing is loaded
        // on this pass.
        if (AppAppearance.offerSetup(requireActivity())) return
        if (hasVisualMediaAccess(requireContext())) {
            activateMediaAccess()
            return
        }
        // The denied state is shown before the request. The result callback then either activates
        // access or keeps this state.
        permissionsDenied()
        requestMultiplePermissions.launch(getVisualMediaPermissions())
    }

    private fun activateMediaAccess() {
        emptyState.message = getString(R.string.no_library)
        emptyState.onRetry = null
        setObservers()
        loadMediaItems()
    }

    private fun permissionsDenied() {
        // Pending preparation, search and duplicate state are dropped first, so a result still in
        // flight cannot refill the grid after access is lost.
        preparationJob?.cancel()
        searchHelper.cancel()
        duplicateScope.invalidate()
        adapter.submitList(emptyList())
        libraryResultIsEmpty = true
        binding.swipeRefresh.isRefreshing = false
        binding.collapsingToolbar.title = getString(R.string.library)
        emptyState.message = "Allow photo and video access to see your library. Tap to try again."
        binding.layoutNoData.root.visibility = View.VISIBLE
        emptyState.onRetry = { checkStoragePermissions() }
    }

    private var observersInstalled = false
    private var albumMarksSubscription: Closeable? = null
    private fun setObservers() {
        // The guard is needed because setObservers can be reached from both
        // checkStoragePermissions and onResume within one view lifetime.
        if (observersInstalled) return
        observersInstalled = true
        // Re-filter when album metadata changes.
        albumMarksSubscription = AlbumMetadataOwner.observe(requireContext()) {
            if (view != null) submitLibraryItems(viewModel.mediaItems.value.orEmpty())
        }
        viewModel.mediaItems.observe(viewLifecycleOwner, ::observeMediaItems)
        favoritesViewModel.favorites.observe(viewLifecycleOwner, ::observeFavorites)
        viewModel.isLoadingMediaItemsMLD.observe(viewLifecycleOwner, ::observeLoading)
    }

    private fun observeMediaItems(mediaItems: List<MediaItemObj>) {
        LibraryDebugLog.mark(requireContext(), "fragment.library.observe", "items=${mediaItems.size}")
        if (!hasSearchFilter) {  // search then handles the title in its own callback
            binding.collapsingToolbar.title =
                getString(R.string.library) + " " + formatCount(mediaItems.size)
        }
        // The empty placeholder appears only once loading has finished, so an empty list during a
        // load does not flash the no-data view.
        val isEmpty =
            mediaItems.isEmpty() && viewModel.isLoadingMediaItemsMLD.value != true
        binding.layoutNoData.root.visibility =
            if (isEmpty) View.VISIBLE else View.GONE
        // Run through the same search and filter pipeline as the other updates.
        submitLibraryItems(mediaItems)
        restoreViewerSelection()
    }

    private fun observeFavorites(favorites: List<MediaItemObj>) {
        favoriteIds = favorites.map { it.id }.toSet()
        adapter.setFavoriteIds(favoriteIds)
        // Re-submit so the new favorites take effect.
        submitLibraryItems(viewModel.mediaItems.value.orEmpty())
    }

    private fun observeLoading(isLoading: Boolean?) {
        if (!hasVisualMediaAccess(requireContext())) {
            permissionsDenied()
            return
        }
        binding.swipeRefresh.isRefreshing = showPullRefreshIndicator(
            binding.swipeRefresh.isRefreshing,
            isLoading == true
        )
        // This relies on libraryResultIsEmpty, which the search callback sets, rather than on the
        // raw list. Filtered-out results therefore also show the placeholder.
        binding.layoutNoData.root.visibility =
            if (isLoading != true && libraryResultIsEmpty) View.VISIBLE else View.GONE
    }

    /**
     * The count is formatted with the default locale's grouping, so 12345 shows as "12,345" under
     * US English.
     */
    private fun formatCount(count: Int): String = NumberFormat.getIntegerInstance().format(count)

    private fun toggleMediaTypeFilter(mediaType: Int) {
        activeMediaTypeFilter = if (activeMediaTypeFilter == mediaType) {
            null
        } else {
            mediaType
        }
        updateHeaderFilterState()
        submitLibraryItems(viewModel.mediaItems.value.orEmpty())
    }

    private fun updateHeaderFilterState() {
        GridScreenUi.renderMediaFilters(binding, activeMediaTypeFilter)
    }

    /**
     * A blank query with no selected letters counts as no search filter.
     */
    private val hasSearchFilter: Boolean get() =
        searchQuery.isNotBlank() || alphabet.selected.isNotEmpty()

    private val duplicateScope = SearchDuplicateScope()
    private var libraryResultIsEmpty = true

    private fun openLibraryDuplicates() {
        duplicateScope.open(
            this,
            getString(R.string.library),
            searchQuery,
            alphabet.selected,
            hasSearchFilter
        )
    }

    /** Scopes, sorts and searches the items off the main thread, then shows the result. */
    private fun submitLibraryItems(items: List<MediaItemObj>) {
        if (!hasVisualMediaAccess(requireContext())) return permissionsDenied()
        duplicateScope.invalidate()
        searchHelper.cancel()
        // Only the newest submission may publish. Each call cancels the previous preparation and
        // search, so an older, slower result cannot overwrite a newer one.
        preparationJob?.cancel()
        // Every input is read on the main thread before the launch. The background blocks see only
        // these copies and never touch fragment state or prefs.
        val mediaType = activeMediaTypeFilter
        val letters = alphabet.selected.toSet()
        val query = searchQuery
        val favorites = favoriteIds
        val favoritesFirst = SettingsSharedPrefs.shouldShowFavoritesFirst(requireContext())
        val appContext = requireContext().applicationContext
        val pinsFirst = PrioritySorting.pins(appContext, "library")
        val pins = if (pinsFirst) PinStore.media(requireContext()) else emptyList()
        val profileRoots = GalleryProfiles.scope(requireContext())
        preparationJob = viewLifecycleOwner.lifecycleScope.launch {
            // Yielding first lets several calls made in the same main-thread pass cancel one
            // another before any work starts, so a burst of filter, favorite and metadata updates
            // runs the pipeline once.
            yield()
            val scoped = withContext(Dispatchers.Default) {
                filterScopedItems(profileRoots, items)
            }
            val prepared = withContext(Dispatchers.Default) {
                PreparedLibraryItems(
                    mediaType = mediaType,
                    scopedItems = scoped,
                    pinsFirst = pinsFirst,
                    favoritesFirst = favoritesFirst,
                    context = appContext,
                    pins = pins,
                    favorites = favorites,
                ).prepare()
            }
            updateHeaderFilterState()
            // The header counts come from prepared. Its second value feeds the music count, and
            // the second and third values of its first part feed photos and videos. The list
            // itself is prepared.first.first.
            setHeaderMediaCount(binding.layoutHeaderMusic, binding.txtHeaderMusicCount, prepared.second)
            setHeaderMediaCount(binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount, prepared.first.second)
            setHeaderMediaCount(binding.layoutHeaderVideos, binding.txtHeaderVideoCount, prepared.first.third)
            searchHelper.search(
                items = prepared.first.first,
                query = query,
                predicate = letters.takeIf { it.isNotEmpty() }?.let { selected ->
                    { item: MediaItemObj -> AlphabetSearchFilter.matchesMediaName(item.nameRaw, item.name, selected) }
                },
            ) { filtered ->
                if (view == null) return@search
                if (!hasVisualMediaAccess(requireContext())) return@search permissionsDenied()
                duplicateScope.publish(filtered)
                libraryResultIsEmpty = filtered.isEmpty()
                binding.collapsingToolbar.title = if (hasSearchFilter) {
                    getString(R.string.search_results_count, formatCount(filtered.size))
                } else {
                    // Without a search filter the title counts every scoped item, so the
                    // media-type filter does not change it. With a filter it counts only the
                    // search results.
                    getString(R.string.library) + " " + formatCount(scoped.size)
                }
                val initial = startup
                // A false result from the first-screen snapshot ends the callback here, and the
                // empty-state view is left as it was. With no snapshot (null), the callback
                // carries on.
                if (initial?.submit(
                        items = filtered,
                        loading = viewModel.isLoadingMediaItemsMLD.value != false,
                        cacheable = !hasSearchFilter,
                    ) == false
                ) return@search
                binding.layoutNoData.root.visibility = if (
                    filtered.isEmpty() && viewModel.isLoadingMediaItemsMLD.value != true
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }

    private fun loadMediaItems() {
        viewModel.loadMediaItems()
    }

    override fun onResume() {
        super.onResume()
        val ctx = requireContext()
        val limited = hasLimitedVisualMediaAccess(ctx)
        // Limited or missing access invalidates the first-screen snapshot and any running search,
        // so items that may no longer be visible are not shown from them.
        if (!hasVisualMediaAccess(ctx) || limited) {
            searchHelper.cancel()
            startup?.invalidateAccess()
        }
        viewModel.refreshVisualMediaAccess(limitedAccess = limited)
        binding.btnMediaAccess.visibility =
            if (hasLimitedVisualMediaAccess(requireContext())) View.VISIBLE else View.GONE
        binding.btnMediaAccess.setOnClickListener {
            requestMultiplePermissions.launch(getVisualMediaPermissions())
        }
        // If access was granted while the screen was away, observers are installed and loading
        // starts here. Otherwise a missing grant clears the grid.
        if (!hasVisualMediaAccess(requireContext())) {
            permissionsDenied()
        } else if (!observersInstalled) {
            activateMediaAccess()
        }
        viewerReturnFocus.onResume()
        restoreViewerSelection()
    }

    override fun onDestroyView() {
        // Position and pass count are captured before close(), so the next installSharedCollection
        // reopens the grid where it was.
        sharedCollection?.let {
            loopPasses = it.passes
            sharedIndex = it.state.firstVisibleItemIndex
            sharedOffset = it.state.firstVisibleItemScrollOffset
            it.close()
        }
        sharedCollection = null
        albumMarksSubscription?.close()
        albumMarksSubscription = null
        // Observers are bound to viewLifecycleOwner and removed with the view. Resetting the flag
        // lets setObservers attach them again for the next view.
        observersInstalled = false
        viewerReturnFocus.detach()
        adapter.releaseNativeAds()
        preparationJob?.cancel()
        preparationJob = null
        searchHelper.cancel()
        alphabetStrip = null
        duplicateScope.invalidate()
        // The listener is detached before clear(), so clearing the selection does not drive drawer
        // or adapter updates against a view being torn down.
        selection.onChanged = null
        selectionDrawer.dismiss()
        selection.clear()
        super.onDestroyView()
    }

    private fun restoreViewerSelection() {
        ViewerSelectionSync.restore(this, binding.root, adapter, selection) { size ->
            selectionDrawer.update(size, CrossAlbumSelection.keepsDrawerOpen())
        }
    }

    private fun selectAllMedia() {
        // Selection keys are item ids as strings. deleteMedia and addToFavorites match on the same
        // form.
        selection.selectAll(adapter.currentList.map { it.id.toString() })
    }

    private fun moveSelectedMedia(copy: Boolean = false) {
        val items = CrossAlbumSelection.selected(adapter.currentList)
        if (items.isEmpty()) return
        // Snapshot the selection before it is cleared below.
        moveMediaViewModel.moveOrigin = MoveOrigin.Library
        moveMediaViewModel.startMove(mediaItems = items.toList(), copy = copy)
        CrossAlbumSelection.clear()
        selection.clear()
        selectionDrawer.dismiss()
        val manager = requireActivity().supportFragmentManager
        AlbumsDestinationSheet.open(manager)
    }
    // Items pending deletion while permissions are requested.
    internal var itemsToDelete: List<MediaItemObj> = emptyList()

    internal val recyclePermissions =
        GridRecyclePermissions(
            fragment = this,
            pendingItems = { itemsToDelete },
            clearPending = { itemsToDelete = emptyList() },
            resumeConfirmedDelete = ::startConfirmedDelete,
        )

    private fun deleteMedia() {
        // The items to delete come from selection keys matched against the current list and are
        // held in itemsToDelete. The selection is cleared right after the dialog opens, so
        // confirmation works from this copy and not from the selection.
        itemsToDelete =
            adapter.currentList.filter { selection.keys.contains(it.id.toString()) }
        if (itemsToDelete.isEmpty()) return
        if (SettingsSharedPrefs.shouldSkipDeleteConfirmation(requireContext())) {
            // A false result skips the direct call here. recyclePermissions has onReady wired to
            // startConfirmedDelete.
            if (recyclePermissions.requestNotificationPermissionIfNeeded()) startConfirmedDelete()
            selection.clear()
            return
        }
        activity?.showDeleteMedias(
            nrItems = itemsToDelete.size,
            owner = viewLifecycleOwner,
        ) {
            if (recyclePermissions.requestNotificationPermissionIfNeeded()) startConfirmedDelete()
        }
        selection.clear()
    }

    /** Deletes the pending items once storage access is available. */
    fun startConfirmedDelete() {
        if (itemsToDelete.isEmpty()) return
        if (!recyclePermissions.ensureStorageAccess()) return
        // This copy is taken before the coroutine starts, so later changes to itemsToDelete cannot
        // affect a running delete.
        val items = itemsToDelete.toList()
        // The application context is captured so the coroutine does not hold the Activity context.
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            ConfirmedDeleteRunner(context, items, this@LibraryFragment).delete()
        }
    }

    private fun shareMedias() {
        SelectionActions.shareSelected(
            fragment = this,
            currentList = adapter.currentList,
            selectedIds = selection,
        )
    }

    private fun addToFavorites() {
        val selectedIds = selection.keys
        adapter.currentList.filter { selectedIds.contains(it.id.toString()) }
            .forEach { favoritesViewModel.insertFavorite(it) }
        if (!CrossAlbumSelection.keepsDrawerOpen()) selection.clear()
    }
}
