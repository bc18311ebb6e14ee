package app.iso.gk.ui.mainnavigation

import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.installSearchBack
import app.obvoto.shared.gestures.BrowseColumnTransition
import com.google.android.material.appbar.AppBarLayout
import java.text.Collator
import kotlinx.coroutines.launch

class AlbumsFragment : Fragment() {

    private lateinit var binding: LayoutAlbumsBinding
    /**
     * The view model is scoped to the grandparent fragment, so sibling fragments under the same
     * host share album state; this fragment must be nested two levels deep or lookup throws.
     */
    private val viewModel: AlbumViewModel by viewModels(
        ownerProducer = { requireParentFragment().requireParentFragment() }
    )

    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private lateinit var emptyState: SharedBrowserEmptyState
    private var priorityHeader: PriorityHeader? = null
    private var localPage: List<Album>? = null
    private var albumBootstrapRead = false

    private companion object {
        private const val MAX_PICKER_COLUMNS = 6
    }

    private var pickerGrid = false

    private lateinit var headerSearch: SharedHeaderSearch
    private val alphabet = AlphabetSearchFilter(
        labels = { adapter.currentList.map(Album::name) },
        index = Collator.getInstance().apply { strength = Collator.PRIMARY }::getCollationKey
    )
    private lateinit var alphabetStrip: AlphabetSearchStrip
    private var pickerLayout: LibraryViewType? = null
    private var pickerColumns = 0
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { _, offset ->
        if (sharedCollection?.scrollOffset == Int.MAX_VALUE && view != null) {
            if (offset >= 0) sharedCollection?.resume()
            updateSharedTitle()
        }
    }

    private var pendingReturnFolder: String? = null
    private var displayedAlbumCount = 0
    private var albumCount = 0
    private var requestedMediaAccess = false
    private var startup: FirstScreenSnapshot<Album>? = null
    private var overviewTitle: CharSequence? = null
    private fun useLandscapeAlbumColumns(): Boolean {
        val context = requireContext()
        val orientation = WindowLayoutUtil.shouldUseLandscapeColumns(context)
        var host = binding.root.parent as? View
        // Inside a viewer browser pane, the pane's own width and height decide landscape columns
        // rather than the window orientation.
        while (host != null) {
            if (host.id == R.id.viewerBrowserHost || host.id == R.id.viewerLeftBrowserHost)
                return WindowLayoutUtil.useLandscapeColumns(host.width, host.height, orientation)
            host = host.parent as? View
        }
        // Outside a pane, multi-window mode uses its own landscape rule, since device orientation
        // can disagree with the window shape.
        return if (WindowLayoutUtil.isMultiWindow(context)) WindowLayoutUtil.multiWindowLandscape(context) else orientation
    }
    private fun updateSharedGeometry() {
        val collection = sharedCollection ?: return
        if (pickerGrid) {
            adapter.setViewTypeOverride(pickerLayout)
            return adapter.updateCollectionGeometry(collection.width, pickerColumns)
        }
        adapter.setViewTypeOverride(null)
        val context = requireContext()
        val type = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, context)
        val columns = SplitPaneSettings.browseColumns(binding.root, SettingsSortTarget.ALBUMS, useLandscapeAlbumColumns())
        adapter.updateCollectionGeometry(collection.width,
            BrowseColumnTransition.visibleColumns(type, columns, maximumAlbumColumns()))
    }
    fun pinchSharedAlbums(step: Int) {
        if (startup?.preview == true) return
        // Picker column changes stay in memory and are never written to settings; a null
        // transition leaves the grid unchanged.
        if (pickerGrid) return GridColumnTransition.next(
            pickerLayout, pickerColumns, step, MAX_PICKER_COLUMNS
        )?.let { pickerLayout = it.layout; pickerColumns = it.columns; updateSharedGeometry() } ?: Unit
        val context = requireContext()
        val type = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, context)
        val maxColumns = maximumAlbumColumns()
        // Current columns are clamped first so a stored count above the present maximum steps from
        // the limit instead of past it.
        GridColumnTransition.next(type, adapter.collectionColumns.coerceAtMost(maxColumns), step, maxColumns)?.let { result ->
            SplitPaneSettings.saveBrowseColumns(binding.root, SettingsSortTarget.ALBUMS,
                useLandscapeAlbumColumns(), result.columns)
            SettingsSharedPrefs.setLibraryViewType(SettingsSortTarget.ALBUMS, result.layout, context)
            updateSharedGeometry()
        }
    }
    fun updateSharedTitle() {
        val collection = sharedCollection ?: return
        val header = if (!pickerGrid && SettingsSharedPrefs
                .getLibraryViewType(SettingsSortTarget.ALBUMS, requireContext()) == LibraryViewType.PATH) {
            // At the very top with the app bar expanded no path heading is shown, so the overview
            // or default title applies.
            if (!collection.state.canScrollBackward && binding.appBar.top >= 0) null
            else adapter.pathHeadingAt(collection.firstSource() ?: adapter.itemCount - 1)
        } else null
        // A heading named "Camera" with count 12 becomes "Camera " followed by formatCount(12); a
        // null count gives just the name.
        val title = header?.let { it.name + (it.count?.let { " " + formatCount(it) }.orEmpty()) }
            ?: overviewTitle ?: getString(R.string.albums)
        // Title is set only when it differs, avoiding redundant toolbar updates on every scroll
        // callback.
        if (!TextUtils.equals(binding.collapsingToolbar.title, title)) binding.collapsingToolbar.title = title
    }
    private fun revealReturnFolder() {
        val key = pendingReturnFolder ?: return
        val frame = binding.root
        frame.post {
            // Skip if the view was recreated or another folder was requested meanwhile
            if (view == null || binding.root !== frame || pendingReturnFolder != key) return@post
            val position = adapter.getAdapterPositionForAlbumKey(key)
            // The folder is not listed yet; the key stays pending so a later album emission
            // retries the reveal.
            if (position == -1) return@post
            pendingReturnFolder = null
            sharedCollection?.let { collection ->
                collection.scrollTo(position, -collection.state.layoutInfo.viewportSize.height / 3)
            }
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!fullAlbumPicker) viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.albumsState.collect { localAlbums ->
                val localCatalog = !localAlbums.isInitialized && !localAlbums.isIndexing
                startup?.renderIfEligible(localAlbums.albums, localCatalog)
                // An empty list is ignored unless it is final, so a transient empty emission does
                // not replace shown albums.
                if (localAlbums.albums.isEmpty() && !localCatalog) return@collect
                if (pickerGrid) adapter.setCollectionInteractive(false)
                localPage = localAlbums.albums
                viewModel.remoteAlbums.value?.let { renderCloudAlbums() }
                updateEmptyState()
                if (!headerSearch.isExpanded) priorityHeader?.showList()
                revealReturnFolder()
            } }
        }
        val snapshotScope = when {
            choiceHost != null -> "profile-album-picker-visual"
            sourcePickerMode -> "source-album-picker-visual"
            pickerGrid -> "destination-album-picker-visual"
            else -> "albums-visual"
        }
        // Reset before the snapshot is built; the bootstrap below runs only if the ready callback
        // already set this during setup.
        albumBootstrapRead = false
        startup = FirstScreenSnapshot(
            this, snapshotScope, { adapter.albumCount > 0 },
            {
            // A preview snapshot is shown non-interactive, and pinching is ignored while it is a
            // preview.
            adapter.setCollectionInteractive(startup?.preview != true)
            displayedAlbumCount = it.size
            if (startup?.preview == true) {
                albumCount = it.size
                updateAlbumsTitle()
            }
            localPage = it
            renderCloudAlbums()
            updateEmptyState()
            revealReturnFolder()
            }, true,
            failureMessage = if (pickerGrid) "albums-visual" else null) {
            albumBootstrapRead = true
            sharedCollection?.setContentPadding(padding(
                view, binding.root, horizontal = pickerGrid || sharedCollection?.orientation !=
                        Configuration.ORIENTATION_LANDSCAPE).also { itemPadding ->
                if (pickerGrid) AbsoluteGridViewportLayout.apply(binding.root, binding.listView,
                    adapter, "albums", itemPadding)
            })
            updateSharedGeometry()
        }
        binding.appBar.addOnOffsetChangedListener(sharedTitleOffset)
        LibraryDebugLog.mark(requireContext(), "albums.fragment.view_created")
        priorityHeader = PriorityHeader(viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, "albums", true, {
            alphabetStrip.committed("albums")?.let(alphabet::setQuery)
        }, !fullAlbumPicker, !fullAlbumPicker) {
            parentFragmentManager.setFragmentResult(CloudAccessRequestKey, Bundle())
            (parentFragmentManager.findFragmentByTag("pickerCloud") as? PickerCloudFragment)?.dismiss()
        }
        priorityHeader?.showCloudAccess(hasCloudAccess())
        headerSearch = SharedHeaderSearch(binding.headerSearchView, binding.appBar) { query ->
            alphabetStrip.edited("albums", query)
        }
        setObservers()
        setUpTracker()
        val selectorMode = pickerGrid
        // The return folder arrives through this back stack entry's saved state, and only outside
        // picker mode.
        if (!selectorMode) NavHostFragment.findNavController(this).getBackStackEntry(R.id.albumsFragment).savedStateHandle
            .getLiveData<String>("albums.returnFolder").observe(viewLifecycleOwner) { key ->
                pendingReturnFolder = key
                priorityHeader?.showList()
                revealReturnFolder()
            }
        // Only a picker in portrait orientation uses the portrait strip layout.
        val portraitPicker = resources.configuration.orientation ==
                Configuration.ORIENTATION_PORTRAIT && selectorMode
        alphabetStrip = AlphabetSearchStrip(binding.appBar, headerSearch, alphabet, portraitPicker,
            if (selectorMode) null else "albums", headerSearch::callback) { priorityHeader?.showList() }
        setListeners()
        // Back with search closed finishes the activity, except in picker mode.
        installSearchBack(this, headerSearch) { if (!pickerGrid) activity?.finish() }
        setSortingListener()
        // Without media access the prompt is requested once per fragment, and never in selector
        // mode.
        if (hasAlbumMediaAccess()) {
            if (albumBootstrapRead && !transferAlbumPicker) bootstrapAlbumIndex()
        } else if (!selectorMode && !requestedMediaAccess) requestAlbumMediaAccess()
        emptyState.setOnRetry {
            // Retry re-indexes when access is now granted, otherwise returns to the media access
            // screen.
            if (hasAlbumMediaAccess()) bootstrapAlbumIndex() else findNavController().navigate(
                R.id.mediaAccessFragment,
                mediaAccessArguments("albums_permission_prompted", R.id.albumsFragment, true),
            )
        }
    }

}
