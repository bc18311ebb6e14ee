package app.iso.gk.ui.mainnavigation

import kotlinx.coroutines.CoroutineScope
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.TooltipCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.PinnedSyncData
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.offcanvas.FavoriteCollectionsSheet
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FavoritesEntry
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaTypeFilterPrefs
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.ViewerReturnFocus
import app.iso.gk.utils.ViewerSelectionSync
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.color.MaterialColors
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment
import java.io.Closeable
import java.text.NumberFormat
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

@AndroidEntryPoint(Fragment::class)
class FavoritesFragment : Hilt_FavoritesFragment() {
    private lateinit var binding: LayoutLibraryBinding
    private val libraryViewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }
    private val viewModel: FavoritesViewModel by activityViewModels()
    private val adapter: LibraryAdapter by lazy {
        LibraryAdapter(
            requireActivity(),
            true,
            SettingsSortTarget.FAVORITES
        )
    }
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var sharedIndex = 0
    private var sharedOffset = 0
    private lateinit var headerSearch: SharedHeaderSearch
    private var alphabetStrip: AlphabetSearchStrip? = null
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { _, _ -> updateSharedTitle() }
    private var overviewTitle: CharSequence? = null
    private var startup: FirstScreenSnapshot<MediaItemObj>? = null
    private var hasCollectionAlbums = false
    private val mediaFilterScope: String get() = "favorites"
    private var activeMediaTypeFilter: Int?
        get() = MediaTypeFilterPrefs.get(requireContext(), mediaFilterScope)
        set(value) = MediaTypeFilterPrefs.set(requireContext(), mediaFilterScope, value)
    private var preparationJob: Job? = null
    private val searchHelper: MediaSearchHelper<MediaItemObj> by lazy {
        MediaSearchHelper.forMedia(lifecycleScope)
    }
    private var searchExpanded = false
    private val selection = GallerySelection()
    private val viewerReturnFocus = ViewerReturnFocus(this)
    private val duplicateScope = SearchDuplicateScope()
    private var searchQuery = ""
    private val alphabet = AlphabetSearchFilter()
    private val hasSearchFilter: Boolean get() = searchQuery.isNotBlank() ||
        alphabet.selected.isNotEmpty()
    private var collections = emptyList<FavoriteCollection>()
    private val collectionPrefs by lazy {
        requireContext().getSharedPreferences(
            "favorite_collections_ui",
            Context.MODE_PRIVATE
        )
    }
    private val collectionPrefListener = SharedPreferences.OnSharedPreferenceChangeListener {
            _, _ -> updateCollections() }
    private val pinPrefs by lazy {
        requireContext().getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
    }
    private val pinPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "media") submitFavorites()
    }
    // Group ids opened during this visit; every other group is shown collapsed.
    private val expandedOnThisVisit = mutableSetOf<String>()
    /**
     * Compared with FavoritesEntry.generation in onResume. A mismatch means Favorites was entered
     * anew, so the groups opened on the last visit collapse again.
     */
    private var entryGeneration = FavoritesEntry.generation
    private var favoriteItems = emptyList<MediaItemObj>()
    private var albumMetadataObserver: Closeable? = null
    /**
     * Random per fragment instance, and saved in onSaveInstanceState, so the result listener
     * registered in onViewCreated still matches the key that an open chooser sheet replies to
     * after recreation.
     */
    private var collectionAssignmentKey = "collection-assignment-${UUID.randomUUID()}"

    private fun setOverviewTitle(title: CharSequence) {
        overviewTitle = title
        updateSharedTitle()
    }

    fun collapseGroupsForEntry() {
        entryGeneration = FavoritesEntry.generation
        expandedOnThisVisit.clear()
        updateCollections()
    }

    private fun updateCollections() {
        // Reached from preference listeners and async callbacks, so it may run with no view. The
        // adapter and requireContext use below need a live view.
        if (view == null) return
        val loose = FavoriteCollection(
            id = "",
            name = "Uncollected",
            normalizedName = "",
            createdAt = 0L,
            collapsed = "" !in expandedOnThisVisit
        )
        val pinned = FavoriteCollection(
            id = "system:pinned",
            name = "Pinned",
            normalizedName = "",
            createdAt = 0L,
            collapsed = "system:pinned" !in expandedOnThisVisit
        )
        val music = FavoriteCollection(
            id = "system:music",
            name = "Music",
            normalizedName = "",
            createdAt = 0L,
            collapsed = "system:music" !in expandedOnThisVisit
        )
        val favoriteAlbums = FavoriteCollection(
            id = "system:albums",
            name = getString(R.string.albums),
            normalizedName = "",
            createdAt = 0L,
            collapsed = "system:albums" !in expandedOnThisVisit
        )
        // The four system groups always come first in this order, followed by the user
        // collections. A group is collapsed unless its id was opened during this visit.
        val rendered = listOf(loose, pinned, favoriteAlbums, music) + collections.map { it.copy(collapsed = it.id !in expandedOnThisVisit) }
        // Any active search, media-type filter or profile scope counts as filtered.
        val filtered = hasSearchFilter || activeMediaTypeFilter != null ||
            GalleryProfiles.scope(requireContext()) != null
        adapter.setFavoriteCollections(rendered, filtered, favoriteItems.mapTo(hashSetOf()) { it.id })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle falls back to one loop pass, the same as the field's initial value.
        loopPasses = savedInstanceState?.getInt("grid.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("favorites.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("favorites.shared.offset") ?: 0
        expandedOnThisVisit.addAll(savedInstanceState?.getStringArrayList("favorites.expanded.groups") ?: emptyList())
        entryGeneration = savedInstanceState?.getLong("favorites.entry.generation")
            ?: FavoritesEntry.generation
        searchQuery = savedInstanceState?.getString("search.query").orEmpty()
        searchExpanded = savedInstanceState?.getBoolean("search.expanded") == true
        // A query only survives recreation while the search field is expanded.
        if (!searchExpanded) searchQuery = ""
        // Each saved letter is toggled once into a fresh filter. Toggling it twice would deselect
        // it again.
        savedInstanceState?.getStringArrayList("search.letters")?.forEach(alphabet::toggle)
        collectionAssignmentKey =
            savedInstanceState?.getString("collectionAssignmentKey") ?: collectionAssignmentKey
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The live collection state is preferred. When the view is gone, for example on the back
        // stack, the values captured in onDestroyView are saved instead.
        outState.putInt("grid.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt("favorites.shared.index", sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex)
        outState.putInt(
            "favorites.shared.offset",
            sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset
        )
        outState.putStringArrayList("favorites.expanded.groups", ArrayList(expandedOnThisVisit))
        outState.putLong("favorites.entry.generation", entryGeneration)
        outState.putString("search.query", searchQuery)
        outState.putBoolean("search.expanded", searchExpanded)
        outState.putStringArrayList("search.letters", ArrayList(alphabet.selected))
        outState.putString("collectionAssignmentKey", collectionAssignmentKey)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after onViewCreated, so headerSearch is already initialised when renderSearchHeader
        // uses it. This is also the first submit for a new view.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("search.query").orEmpty()
            searchExpanded = savedInstanceState.getBoolean("search.expanded")
            if (!searchExpanded) searchQuery = ""
        }
        renderSearchHeader()
        submitFavorites()
    }

    private fun finishCollectionAssignment() {
        App.viewerMultiSelectActive = false
        App.viewerSelectedMediaIds.clear()
        selection.clear()
        selectionDrawer.dismiss()
        adapter.refreshMultiSelectControls()
        // A second refresh after the next layout pass catches rows that were bound after the first
        // refresh.
        binding.root.post { if (view != null) adapter.refreshMultiSelectControls() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LayoutLibraryBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = overviewTitle ?: getString(R.string.favorites)
        binding.layoutNoData.icon.setImageResource(R.drawable.ic_favorites)
        binding.layoutNoData.txtNoData.text = getString(R.string.no_favorites)
        val emptyState = SharedBrowserEmptyState(
            binding.layoutNoData,
            R.drawable.ic_favorites,
            binding.layoutNoData.txtNoData.text.toString()
        )
        emptyState.onRetry = { binding.layoutNoData.root.performClick() }
        sharedCollection = installSharedMediaCollection(
            binding = binding,
            adapter = adapter,
            scope = viewLifecycleOwner.lifecycleScope,
            target = SettingsSortTarget.FAVORITES,
            loopKey = "FavoritesForwardLoop",
            viewTag = "shared.favorites.collection",
            passes = loopPasses,
            firstIndex = sharedIndex,
            firstOffset = sharedOffset,
            onScroll = this::updateSharedTitle,
            onRowsChanged = {
                selectionDrawer.refreshPositions()
                viewerReturnFocus.rowsChanged()
                updateSharedTitle()
            },
            interactionEnabled = { startup?.preview != true }
        )
        binding.btnMenu.isVisible = false
        binding.btnSearch.isVisible = true
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared collection only exists after onCreateView, so focus return is attached here.
        sharedCollection?.let { viewerReturnFocus.attach(adapter, it) }
        binding.appBar.addOnOffsetChangedListener(sharedTitleOffset)
        updateHeaderFilterState()
        setUpCollectionsShortcut()
        // While the snapshot shows a preview, collection rows are not interactive.
        startup = FirstScreenSnapshot(
            fragment = this,
            owner = "favorites",
            hasItems = { adapter.currentList.isNotEmpty() },
            render = { result ->
                adapter.setCollectionInteractive(startup?.preview != true)
                adapter.submitList(result)
                binding.layoutNoData.root.isVisible =
                    result.isEmpty() && collections.isEmpty() && !hasCollectionAlbums
            }
        )
        headerSearch = SharedHeaderSearch(
            placeholder = binding.headerSearchView,
            collapseHeaderOnFocus = binding.appBar,
            onQueryChange = { query ->
                if (searchQuery != query) {
                    searchQuery = query
                    submitFavorites()
                }
            }
        )
        setObservers()
        setUpTracker()
        alphabetStrip = AlphabetSearchStrip(
            binding.appBar,
            headerSearch,
            alphabet,
            visibilityScope = "favorites",
            hideKeyboard = { headerSearch.query = "" },
            changed = { submitFavorites() }
        )
        setListeners()
        installSearchBack(headerSearch) { toggleHeaderSearch() }
        setSortingListener()
        // Both preference listeners, and the album metadata observer, are released in
        // onDestroyView. Registering them again without that would deliver duplicate submits.
        collectionPrefs.registerOnSharedPreferenceChangeListener(collectionPrefListener)
        pinPrefs.registerOnSharedPreferenceChangeListener(pinPrefListener)
        albumMetadataObserver = AlbumMetadataOwner.observe(requireContext()) {
            if (this@FavoritesFragment.view != null) submitFavorites()
        }
        adapter.onCollectionAlbumOpen = { album ->
            App.mediaItems = album.mediaItems
            Navigation.findNavController(binding.root).navigate(
                R.id.albumInfoFragment,
                bundleOf("albumNameKey" to album.name, "albumFolderKey" to album.folderPath)
            )
        }
        adapter.onCollectionToggle = { id: String, collapsed: Boolean ->
            if (collapsed) expandedOnThisVisit.remove(id) else expandedOnThisVisit.add(id)
            updateCollections()
        }
        adapter.onCollectionManage = { openCollections() }
        // Registered on the activity's fragment manager, because the chooser sheet is shown there.
        // It is tied to the view lifecycle, so a result that arrives with no view is kept until
        // the next view registers.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            collectionAssignmentKey,
            viewLifecycleOwner
        ) { _, _ -> finishCollectionAssignment() }
        updateCollections()
    }

    private fun openCollections() {
        // The tag check keeps repeated taps from stacking a second sheet.
        if (parentFragmentManager.findFragmentByTag("favorite_collections") == null)
            FavoriteCollectionsSheet().show(parentFragmentManager, "favorite_collections")
    }

    private fun setUpCollectionsShortcut() {
        val context = requireContext()
        // Inside this function, collections is this button, not the collections list field.
        val collections = AppCompatImageButton(context).apply {
            id = R.id.btnFavoriteCollections
            setImageResource(R.drawable.ic_favorite_collections)
            contentDescription = getString(R.string.favorites_collections)
            imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(this, android.R.attr.textColorSecondary)
            )
            setPadding(dp(12), dp(12), dp(12), dp(12))
            TypedValue().also { value ->
                context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, value, true
                )
                setBackgroundResource(value.resourceId)
            }
            TooltipCompat.setTooltipText(this, contentDescription)
            setOnClickListener { openCollections() }
        }
        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(collections, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        AppCompatImageButton(context).apply {
            id = R.id.btnFindDuplicates
            setImageResource(R.drawable.ic_duplicates)
            contentDescription = getString(R.string.duplicates)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(this, android.R.attr.textColorSecondary)
            )
            TypedValue().also { value ->
                context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, value, true
                )
                setBackgroundResource(value.resourceId)
            }
            setOnClickListener { openSearchDuplicates() }
            actions.addView(this, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        AppCompatImageButton(context).apply {
            setImageResource(R.drawable.ic_device_sync)
            contentDescription = "Sync Favorites"
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // Reuses the tint already resolved for the collections button.
            imageTintList = collections.imageTintList
            TypedValue().also { value ->
                context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, value, true
                )
                setBackgroundResource(value.resourceId)
            }
            TooltipCompat.setTooltipText(this, contentDescription)
            setOnClickListener {
                ToolSyncUi.show(requireActivity(), "favorites")
            }
            actions.addView(this, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        ExpandedHeaderActions(viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, actions)
    }

    /**
     * The result is truncated toward zero: dp(12) at density 2.625 gives 31.5, which becomes 31
     * pixels.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun setListeners() {
        binding.btnMenu.setOnClickListener {
            activity?.let {
                SettingsOffCanvas.newInstance(SettingsSortTarget.FAVORITES)
                    .show(it.supportFragmentManager, "settings")
            }
        }
        binding.btnSearch.setOnClickListener { toggleHeaderSearch() }

        binding.layoutHeaderMusic.setOnClickListener {
            // Tapping the active type clears the filter, and tapping another type replaces it. The
            // value is persisted per scope through MediaTypeFilterPrefs.
            activeMediaTypeFilter = activeMediaTypeFilter.let { if (it == 2) null else 2 }
            updateHeaderFilterState(); submitFavorites() }
        binding.layoutHeaderPhotos.setOnClickListener {
            activeMediaTypeFilter = activeMediaTypeFilter.let { if (it == 1) null else 1 }
            updateHeaderFilterState(); submitFavorites() }
        binding.layoutHeaderVideos.setOnClickListener {
            activeMediaTypeFilter = activeMediaTypeFilter.let { if (it == 3) null else 3 }
            updateHeaderFilterState(); submitFavorites() }
    }

    private fun renderSearchHeader(showKeyboard: Boolean = false) {
        headerSearch.query = searchQuery
        headerSearch.show(searchExpanded, showKeyboard)
        GridScreenUi.renderSearchChrome(binding.layoutHeaderMediaCounts, binding.btnSearch,
            searchExpanded, alphabetStrip)
    }

    private fun toggleHeaderSearch() {
        searchExpanded = !searchExpanded
        // Collapsing the search empties the field, so a hidden query cannot keep filtering.
        if (!searchExpanded) headerSearch.query = ""
        renderSearchHeader(showKeyboard = searchExpanded)
    }

    private fun setSortingListener() {
        requireActivity().supportFragmentManager
            .setFragmentResultListener(
                "settingsOffCanvasSortChanged",
                viewLifecycleOwner
            ) { _, bundle ->
                val sortTargetStr = bundle.getString("sortTarget")
                // Sort changes made for other targets are ignored here.
                if (sortTargetStr == "FAVORITES")
                    submitFavorites()
            }
        requireActivity().supportFragmentManager
            .setFragmentResultListener(
                "settingsOffCanvasViewTypeChanged",
                viewLifecycleOwner
            ) { _, _ ->
                sharedCollection?.refreshGeometry()
            }
    }

    private fun setObservers() {
        viewModel.collections.observe(viewLifecycleOwner) {
            collections = it
            updateCollections()
            // Collections can arrive after the list, so the empty state is recomputed with the new
            // collection count.
            binding.layoutNoData.root.isVisible =
                adapter.currentList.isEmpty() && collections.isEmpty() && !hasCollectionAlbums
        }
        libraryViewModel.albums.observe(viewLifecycleOwner) { submitFavorites() }
        libraryViewModel.mediaItems.observe(viewLifecycleOwner) { submitFavorites() }
        libraryViewModel.recycleBinItems.observe(viewLifecycleOwner) { submitFavorites() }
        viewModel.favorites.observe(viewLifecycleOwner, Observer { favorites ->
                favoriteItems = favorites
                // An interim title from the raw favorite count. It is replaced by the prepared
                // total once preparation finishes.
                setOverviewTitle("${getString(R.string.favorites)} ${favorites.size.formatCount()}")
                submitFavorites()
            })
    }

    private fun Int.formatCount(): String =
        NumberFormat.getIntegerInstance().format(this)

    private fun updateHeaderFilterState() {
        GridScreenUi.renderMediaFilters(binding, activeMediaTypeFilter)
    }

    private fun openSearchDuplicates() {
        duplicateScope.open(
            this,
            getString(R.string.favorites),
            searchQuery,
            alphabet.selected,
            hasSearchFilter,
            if (selection.hasSelection() || App.viewerMultiSelectActive) selectedMedia() else null
        )
    }

    private fun submitFavorites() {
        // Every submit cancels the previous search and preparation, so only the latest call
        // publishes results.
        duplicateScope.invalidate()
        searchHelper.cancel()
        preparationJob?.cancel()
        (activity as? MainActivity)?.setFavoritesRendering(true)
        // All fragment and preference state is read here on the main thread. The coroutine below
        // then works only on these snapshots.
        val profile = GalleryProfiles.scope(requireContext())
        val albums = libraryViewModel.albums.value.orEmpty()
        val appContext = requireContext().applicationContext
        val favorites = favoriteItems
        val pinnedIds = PinStore.media(requireContext()).toHashSet()
        val allMedia = libraryViewModel.mediaItems.value.orEmpty()
        val recycleBinItems = libraryViewModel.recycleBinItems.value.orEmpty()
        val mediaType = activeMediaTypeFilter
        val selectedLetters = alphabet.selected.toSet()
        val query = searchQuery
        val sortMode = SettingsSharedPrefs.getSortMode(SettingsSortTarget.FAVORITES, requireContext())
        val settings = MediaVisibility(requireContext())
        preparationJob = viewLifecycleOwner.lifecycleScope.launch {
            // Several observers can fire in one pass. Yielding first lets a later submit cancel
            // this job before any loading starts.
            yield()
            val sqlAlbums = try {
                withContext(Dispatchers.IO) { loadAlbumState(appContext) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                (activity as? MainActivity)?.setFavoritesRendering(false)
                Toast.makeText(
                    appContext,
                    error.message ?: "Could not load album favorites; saved data was retained",
                    Toast.LENGTH_LONG
                ).show()
                // On failure the list already shown stays in place.
                return@launch
            }
            val importedNonVisualPins = withContext(Dispatchers.IO) {
                loadNonVisualPins(appContext)
            }
            val receivedPins = withContext(Dispatchers.IO) {
                loadReceivedPins(appContext)
            }
            val sqlFavoriteAlbums = sqlAlbums.favorites
            val sqlPinnedAlbums = sqlAlbums.pins
            // distinctBy keeps the first album per folder path, so a library album wins over a
            // received pin for the same folder. An album is kept if the profile allows it or it
            // was imported for the active profile, and it must then pass the query, letter and
            // media-type filters.
            val mergedAlbums = (albums + receivedPins.second)
                .distinctBy { it.folderPath }
                .filter { album ->
                    (GalleryProfiles.allows(profile, album.folderPath) ||
                        PinnedSyncData.isImportedFor(
                            appContext,
                            GalleryProfiles.active(appContext).id,
                            album.folderPath)) &&
                        (query.isBlank() || album.name.contains(query, true)) &&
                        (selectedLetters.isEmpty() ||
                            AlphabetSearchFilter.matchesMediaName(
                                album.name, album.name, selectedLetters)) &&
                        (mediaType == null || album.mediaItems.any {
                            it.mediaType == mediaType })
                }
            // Album groups are published before media preparation, so they can show while the
            // slower prepare step runs.
            adapter.setCollectionAlbums(mapOf(
                "system:albums" to mergedAlbums.filter {
                    sqlFavoriteAlbums.contains(MediaSortUtil.getAlbumKey(it)) },
                "system:pinned" to mergedAlbums.filter {
                    sqlPinnedAlbums.contains(MediaSortUtil.getAlbumKey(it)) }
            ))
            // Feeds the empty-state checks in the collections observer, the snapshot render and
            // the search callback.
            hasCollectionAlbums = mergedAlbums.any {
                sqlFavoriteAlbums.contains(MediaSortUtil.getAlbumKey(it)) ||
                    sqlPinnedAlbums.contains(MediaSortUtil.getAlbumKey(it)) }
            val startedAt = SystemClock.elapsedRealtime()
            val prepared = withContext(Dispatchers.Default) {
                prepareFavorites(recycleBinItems, favorites, allMedia, importedNonVisualPins,
                    receivedPins, sortMode, pinnedIds, profile, appContext,
                    mediaType, settings)
            }
            LibraryDebugLog.mark(
                requireContext(),
                "favorites.prepare.done",
                "favorites=${favorites.size} library=${allMedia.size} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
            )
            updateHeaderFilterState()
            setHeaderMediaCount(binding.layoutHeaderMusic, binding.txtHeaderMusicCount, prepared.songs)
            setHeaderMediaCount(binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount, prepared.photos)
            setHeaderMediaCount(binding.layoutHeaderVideos, binding.txtHeaderVideoCount, prepared.videos)
            setOverviewTitle("${getString(R.string.favorites)} ${prepared.total.formatCount()}")
            // With no letters selected the predicate is null and only the text query applies.
            searchHelper.search(
                prepared.items,
                query,
                if (selectedLetters.isEmpty()) null else { item ->
                    AlphabetSearchFilter.matchesMediaName(item.nameRaw, item.name, selectedLetters)
                }
            ) { result ->
                (activity as? MainActivity)?.setFavoritesRendering(false)
                // The callback can arrive after the view is destroyed. The rendering flag is still
                // cleared first.
                if (view == null) return@search
                duplicateScope.publish(result)
                updateCollections()
                // A false return means the snapshot kept the result for itself. It stays
                // replaceable while media loading is still true or not yet known, and only
                // unfiltered results are eligible.
                startup?.let { snapshot ->
                    if (!snapshot.submit(
                            result,
                            loading = libraryViewModel.isLoadingMediaItemsMLD.value != false,
                            cacheable = !hasSearchFilter
                        )
                    ) return@search
                }
                // Under a search filter the title shows the number of hits instead of the favorite
                // total.
                if (hasSearchFilter) {
                    setOverviewTitle(
                        getString(R.string.search_results_count, result.size.formatCount())
                    )
                }
                restoreViewerSelection()
                // The empty state shows only when there are no album groups and no results. User
                // collections keep it hidden unless a search or media-type filter is active.
                binding.layoutNoData.root.isVisible = !(hasCollectionAlbums ||
                    result.isNotEmpty() || (!hasSearchFilter && mediaType == null &&
                    collections.isNotEmpty()))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // FavoritesEntry.generation moving on while this fragment was paused means a fresh entry,
        // so the open groups reset.
        if (entryGeneration != FavoritesEntry.generation) collapseGroupsForEntry()
        viewerReturnFocus.onResume()
        restoreViewerSelection()
    }

    private fun restoreViewerSelection() {
        ViewerSelectionSync.restore(this, binding.root, adapter, selection) { selectionDrawer.update(it) }
    }

    override fun onDestroyView() {
        binding.appBar.removeOnOffsetChangedListener(sharedTitleOffset)
        // The scroll position is captured before close(), which releases the collection state.
        sharedCollection?.let {
            loopPasses = it.passes
            sharedIndex = it.state.firstVisibleItemIndex
            sharedOffset = it.state.firstVisibleItemScrollOffset
            it.close()
        }
        sharedCollection = null
        viewerReturnFocus.detach()
        adapter.releaseNativeAds()
        duplicateScope.invalidate()
        alphabetStrip = null
        (activity as? MainActivity)?.setFavoritesRendering(false)
        collectionPrefs.unregisterOnSharedPreferenceChangeListener(collectionPrefListener)
        pinPrefs.unregisterOnSharedPreferenceChangeListener(pinPrefListener)
        albumMetadataObserver?.close()
        albumMetadataObserver = null
        // The adapter is held lazily by the fragment and outlives the view, so its callbacks are
        // dropped to stop them reaching a destroyed binding.
        adapter.onCollectionAlbumOpen = null
        adapter.onCollectionToggle = null
        adapter.onCollectionManage = null
        preparationJob?.cancel()
        preparationJob = null
        searchHelper.cancel()
        selection.onChanged = null
        selectionDrawer.dismiss()
        selection.clear()
        super.onDestroyView()
    }

    /**
     * Lazy, and built on first use, after the adapter and selection exist. The title uses the
     * singular form only for exactly one item.
     */
    private val selectionDrawer: SelectionDrawerController by lazy {
        SelectionDrawerController(
            fragment = this,
            selection = selection,
            countTextProvider = {
                val item = if (it == 1) R.string.item else R.string.items
                "$it ${getString(item)}"
            },
            actionsProvider = { buildSelectionActions() },
            onActionClicked = { onSelectionAction(it) },
            onCleared = {
                CrossAlbumSelection.clear()
                selection.clear()
            },
            insetTargetProvider = { if (::binding.isInitialized) binding.root else null },
            gridProvider = { null },
            selectedMediaItems = { selectedMedia() },
            selectionPositions = { adapter },
            scrollToSelection = { sharedCollection?.scrollTo(it) },
            selectionInsetChanged = { sharedCollection?.selectionInset = it }
        )
    }

    internal fun buildSelectionActions(): List<SelectionOffCanvas.Action> {
        return listOf(
            SelectionOffCanvas.Action(R.id.actionMoveToCollection, R.drawable.ic_favorite_collections, R.string.move_to_collection),
            SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all),
            SelectionOffCanvas.Action(R.id.actionDeleteFavorite, R.drawable.ic_action_favorite_border, R.string.favorites),
            SelectionOffCanvas.Action(R.id.actionRename,R.drawable.ic_rename,R.string.rename),
            SelectionOffCanvas.Action(R.id.actionCreateVideo, R.drawable.ic_create_video,
                SelectionActions.editActionLabel(selectedMedia())),
            SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share),
            SelectionOffCanvas.Action(R.id.btnDetails, R.drawable.ic_info, R.string.details),
            SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete)
        )
    }

    /**
     * Resolves the selection through CrossAlbumSelection against the current list, so only items
     * present in this list are returned.
     */
    internal fun selectedMedia() = CrossAlbumSelection.selected(adapter.currentList)

    internal fun onSelectionAction(id: Int) {
        when (id) {
            R.id.actionCreateVideo -> {
                // Items are read before clearing, because clearing the selection empties what
                // selectedMedia returns.
                val items = selectedMedia(); selection.clear()
                SelectionActions.createVideo(this, items)
            }

            R.id.actionDeleteFavorite -> deleteFavorites()
            R.id.actionDelete -> {
                RecycleSelectionController.confirm(this, selectedMedia())
                selection.clear()
            }
            R.id.btnDetails -> SelectionActions.details(this, selectedMedia())
            R.id.actionShare -> shareMedias()
            // The selection is not cleared here. That happens when the chooser replies on
            // collectionAssignmentKey, in finishCollectionAssignment.
            R.id.actionMoveToCollection -> FavoriteCollectionsSheet.choose(
                selectedMedia().map { it.id }, collectionAssignmentKey
            ).show(requireActivity().supportFragmentManager, "choose_favorite_collection")
            R.id.actionRename -> {
                val items = selectedMedia(); selection.clear()
                SelectionActions.renameMedia(this, items) { }
            }
            R.id.actionSelectAll ->
                selection.selectAll(adapter.currentList.map { it.id.toString() }.toSet())
        }
    }

    private fun setUpTracker() {
        adapter.setSelection(selection)
        // The drawer count comes from App.viewerSelectedMediaIds after syncing, not from the local
        // selection.
        selection.onChanged = {
            CrossAlbumSelection.sync(adapter.currentList, selection)
            selectionDrawer.update(App.viewerSelectedMediaIds.size)
            adapter.refreshMultiSelectControls()
        }
    }

    private fun shareMedias() {
        SelectionActions.shareSelected(this, adapter.currentList, selection)
    }

    private fun deleteFavorites() {
        // Keys are strings, so ids are compared through toString.
        val ids = selection.keys
        adapter.currentList.filter { ids.contains(it.id.toString()) }
            .forEach(viewModel::deleteFavorite)
        selection.clear()
    }

    private var loopPasses = 1

    /** Album favorites and pins as saved, read with the application context. */
    private suspend fun CoroutineScope.loadAlbumState(appContext: Context) = AlbumStateLoader(appContext)(this)

    /** Pinned files that are neither photos nor videos, so the library index does not hold them. */
    private suspend fun CoroutineScope.loadNonVisualPins(appContext: Context) = NonVisualPinsLoader(appContext)(this)

    internal fun updateSharedTitle() {
        val section = sharedCollection?.let { collection ->
            if (collection.state.canScrollBackward || binding.appBar.top < 0) {
                adapter.sectionAtAdapterPosition(
                    collection.firstSource() ?: (adapter.itemCount - 1)
                )
            } else {
                null
            }
        }
        // The count is grouped by locale, for example a section named Camera with 1234 items shows
        // "Camera 1,234" in an English locale.
        binding.collapsingToolbar.title = section?.let { "${it.name} ${it.count.formatCount()}" }
            ?: overviewTitle ?: getString(R.string.favorites)
    }

    /**
     * Result of one preparation pass: the items to search plus the counts shown in the title and
     * the media-type headers.
     */
    internal data class PreparedFavorites(
        val items: List<MediaItemObj>,
        val total: Int,
        val photos: Int,
        val videos: Int,
        val songs: Int
    )

}
