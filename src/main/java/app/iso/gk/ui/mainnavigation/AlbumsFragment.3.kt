package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget

class AlbumsFragment : Fragment() {

    private var searchQuery: String? = null
    private var searchExpanded = false
    private var loopPasses = 0
    private var moveModeActive = false
    private lateinit var headerSearch: SharedHeaderSearch
    private lateinit var binding: LayoutAlbumsBinding
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var sharedIndex = 0
    private var sharedOffset = 0
    private var startup: FirstScreenSnapshot<app.iso.gk.model.Album>? = null
    private var emptyState: app.iso.gk.ui.custom.SharedBrowserEmptyState? = null
    private var alphabetStrip: AlphabetSearchStrip? = null
    private var pickerGrid = false

    private fun renderSearchHeader(focus: Boolean = false) {
        headerSearch.query = searchQuery
        headerSearch.show(searchExpanded, focus)
        GridScreenUi.renderSearchChrome(
            binding.layoutHeaderMediaCounts,
            binding.btnSearch,
            searchExpanded,
            alphabetStrip,
        )
        // In picker, destination-sheet and move contexts the alphabet strip is rendered regardless
        // of the search chrome state.
        if (choiceHost != null || parentFragment is AlbumsDestinationSheet || sourcePickerMode || moveMediaViewModel.moveMode.value == true) {
            alphabetStrip?.render(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LayoutAlbumsBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = getString(R.string.albums)
        emptyState = app.iso.gk.ui.custom.SharedBrowserEmptyState(
            binding.layoutNoData,
            R.drawable.ic_albums,
            getString(R.string.no_albums),
        )
        // Menu button shows only when at least one picking or moving context applies: source
        // picker, move mode, a choice host, or hosting inside AlbumsDestinationSheet.
        binding.btnMenu.isVisible = !(!sourcePickerMode && !moveModeActive && choiceHost == null && parentFragment !is AlbumsDestinationSheet)
        binding.btnSearch.isVisible = true
        // Must be set before installSharedCollection, which reads it for row count, loop name,
        // grid tag and column controls.
        pickerGrid = fullAlbumPicker
        installSharedCollection()
        return binding.root
    }

    private fun installSharedCollection() {
        val context = requireContext()
        // The shared Compose collection replaces the RecyclerView inside the swipe-refresh
        // container; the host is added back at the end of this method.
        binding.swipeRefresh.removeView(binding.recyclerView)
        SharedHeaderMediaCounts.install(binding.root)

        val host = SharedAndroidBrowseHost(context, { sharedCollection })
            .apply { if (pickerGrid) setTag(R.id.keyboardPickerGrid, true) }
        // Throws ClassCastException if the adapter does not implement AndroidBrowseRows.
        val rows = adapter as AndroidBrowseRows
        val collection = SharedAndroidBrowseCollection(
            host = host,
            rows = rows,
            scope = viewLifecycleOwner.lifecycleScope,
            albumRows = if (pickerGrid) 1 else loopPasses,
            initialIndex = sharedIndex,
            initialOffset = sharedOffset,
            onAppearanceChanged = { selectionDrawer.refreshPositions(); revealReturnFolder() },
            maximumColumns = ::maximumAlbumColumns,
            onLayoutWidthChanged = { updateSharedGeometry() },
            keyboardScope = { "albums" },
            keyboardShortcuts = { _, step -> pinchSharedAlbums(step) },
            loopDictionaryName = if (pickerGrid) null else "AlbumsForwardLoop",
            displayColumns = { adapter.displayColumns },
            customScrollbarThumb = false,
            onRowsReset = adapter::notifyDataSetChanged,
            scrollbarOnlyMetadata = { startup?.preview != true },
        ).also { sharedCollection = it }
        // Scroll requests made through the adapter are forwarded to the collection.
        adapter.attachCollection { collection.scrollTo(it) }
        val collectionView = ComposeView(context).apply {
            tag = "shared.albums.collection"
            // Disposes with the fragment's view tree, so a recreated view builds a fresh
            // composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Box(
                    Modifier.fillMaxSize().nestedScroll(rememberNestedScrollInteropConnection()),
                    contentAlignment = Alignment.TopStart,
                ) { collection.Content() }
            }
        }
        // -1 is MATCH_PARENT in both dimensions.
        host.addView(collectionView, android.widget.FrameLayout.LayoutParams(-1, -1))
        binding.swipeRefresh.addView(host, ViewGroup.LayoutParams(-1, -1))
        // The fast scroller acts only outside the startup preview and when the list can scroll
        // either way.
        binding.mediaFastScroll.bindToShared(binding.appBar, { startup?.preview != true && (collection.state.canScrollBackward || collection.state.canScrollForward) }, collection::verticalScrollFraction, collection::scrollByPixels)
        // The picker grid gets no expanded column controls; in list view the column count reads as
        // -1.
        if (!pickerGrid) {
            installExpandedMediaColumnControls(
                binding.appBar,
                binding.collapsingToolbar,
                { maximumAlbumColumns() == 10 },
                { if (SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, context) == LibraryViewType.LIST) -1 else adapter.collectionColumns },
                { startup?.preview != true },
                ::pinchSharedAlbums,
            )
        }
        updateSharedGeometry()
    }

    private fun maximumAlbumColumns(): Int {
        // Prefers the collection's measured pixel width converted to dp, e.g. 1080 px at density
        // 2.625 gives 411 dp; falls back to the screen width while the collection is absent or not
        // yet laid out (width 0).
        val widthDp = sharedCollection?.width?.takeIf { it > 0 }?.let { (it / resources.displayMetrics.density).toInt() } ?: resources.configuration.screenWidthDp
        // In a split pane the browse side is capped at 8 columns
        val maximum = if (SplitPaneSettings.browseSide(binding.root, SettingsSortTarget.ALBUMS) != null) 8 else GridColumnTransition.maximum(SettingsSortTarget.ALBUMS, widthDp)
        return GridColumnTransition.displayMaximum(SettingsSortTarget.ALBUMS, requireContext(), maximum)
    }

}
