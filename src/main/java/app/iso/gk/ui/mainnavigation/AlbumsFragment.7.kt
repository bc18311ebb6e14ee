package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.sync.CloudAlbum
import app.iso.gk.sync.RemoteFolderBrowser
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.hasLimitedVisualMediaAccess
import app.iso.gk.utils.hasVisualMediaAccess
import app.iso.gk.utils.showMessage
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import java.io.File

class AlbumsFragment : Fragment() {
    private lateinit var binding: LayoutAlbumsBinding
    private var alphabetStrip: AlphabetSearchStrip? = null
    private lateinit var headerSearch: SharedHeaderSearch
    private var searchExpanded = false
    private val duplicateScope = SearchDuplicateScope()
    private var duplicateScopeJob: Job? = null
    private var duplicateScopeAlbums: List<Album>? = null
    private var startup: FirstScreenSnapshot<Album>? = null
    private var headerCountsJob: Job? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var priorityHeader: PriorityHeader? = null
    private var sharedAlbums: List<CloudAlbum> = emptyList()
    private var albumBootstrapRead = false
    private var destinationAlbumsFromCache = false
    private var manuallyRefreshing = false
    private var loopPasses = 0
    private var sharedIndex = 0
    private var sharedOffset = 0
    private var moveModeActive = false
    private var browsingSelectedAlbum = false
    private var pendingReturnFolder: String? = null
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { _, _ -> updateSharedTitle() }

    private fun toggleHeaderSearch() {
        searchExpanded = !searchExpanded
        // Collapsing the search bar also clears the query, so no filter stays applied while the
        // field is hidden.
        if (!searchExpanded) headerSearch.query = ""
        renderSearchHeader(searchExpanded)
    }

    private fun selectAllAlbums() {
        selection.selectAll(adapter.albums.map(MediaSortUtil::getAlbumKey))
    }

    private fun setListeners() = binding.run {
        btnCreateAlbum.setOnClickListener { showCreateAlbumDialog() }
        btnAddFolder.setOnClickListener { launchSystemFolderPicker() }
        btnMenu.setOnClickListener {
            LibraryDebugLog.mark(requireContext(), "albums.menu.press")
            activity?.let {
                SettingsOffCanvas.newInstance(SettingsSortTarget.ALBUMS).show(it.supportFragmentManager, "settings")
            }
        }
        btnSearch.setOnClickListener { toggleHeaderSearch() }
        // Pull-to-refresh only triggers once the grid is scrolled to the top
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> sharedCollection?.state?.canScrollBackward == true }
        swipeRefresh.setOnRefreshListener {
            manuallyRefreshing = true
            LibraryDebugLog.mark(requireContext(), "albums.refresh.gesture")
            viewModel.refreshMediaItems()
        }
        btnLibrary.setOnClickListener { it.findNavController().navigate(R.id.libraryFragment) }
        btnPhotos.setOnClickListener { toggleAlbumMediaType(1) }
        btnVideos.setOnClickListener { toggleAlbumMediaType(3) }
        adapter.onAlbumClick = onAlbumClick@{ album, view ->
            // Cloud albums are opened in the remote folder browser
            if (album.folderPath?.startsWith("jg-cloud/") == true) {
                // If no shared album matches the path, nothing opens, and the return below still
                // blocks local navigation.
                sharedAlbums.firstOrNull { it.key == album.folderPath }
                    ?.let { RemoteFolderBrowser(this@AlbumsFragment, it.peer).show(it.root) }
                return@onAlbumClick
            }
            // A choice host overrides every other mode. The tapped album is handed back, and no
            // picker, move or navigation logic runs.
            choiceHost?.let {
                it.chooseAlbum(album)
                return@onAlbumClick
            }
            // This records whether the user is opening an album while holding a selection.
            // onDestroyView then keeps that selection, and onResume resets the flag.
            browsingSelectedAlbum = selection.hasSelection() && !sourcePickerMode &&
                moveMediaViewModel.moveMode.value != true
            LibraryDebugLog.mark(
                requireContext(),
                "albums.album.press",
                "name=${album.name} count=${album.mediaCount} move=${moveMediaViewModel.moveMode.value == true}"
            )
            when {
                sourcePickerMode -> album.folderPath?.let { returnSource(it) }
                moveMediaViewModel.moveMode.value == true -> {
                    // Cached destination folders may no longer exist, so the directory is checked
                    // before a move starts. Live album lists skip this check.
                    if (destinationAlbumsFromCache) {
                        if (album.folderPath?.let { File(it).isDirectory } != true)
                            requireContext().showMessage("That folder is unavailable. Choose another folder.")
                        else startMoveToAlbum(album)
                    } else startMoveToAlbum(album)
                }
                parentFragment is AlbumsDestinationSheet ->
                    requireContext().showMessage("Your selection is unavailable. Go back and select the files again.")
                else -> {
                    // An album without a folder path is keyed by its name.
                    val albumKey = album.folderPath ?: album.name
                    val bundle = Bundle().apply {
                        putString("albumNameKey", album.name)
                        putString("albumFolderKey", albumKey)
                    }
                    view.findNavController().navigate(R.id.action_albumsFragment_to_albumInfoFragment, bundle)
                }
            }
        }
    }

    private fun setSortingListener() {
        requireActivity().supportFragmentManager.setFragmentResultListener("settingsOffCanvasSortChanged", viewLifecycleOwner) { _, result ->
            if (result.getString("sortTarget") == "ALBUMS")
                viewModel.applyAlbumSort(SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, requireContext()))
        }
        requireActivity().supportFragmentManager.setFragmentResultListener("settingsOffCanvasViewTypeChanged", viewLifecycleOwner) { _, _ ->
            updateSharedGeometry()
            updateSharedTitle()
        }
        requireActivity().supportFragmentManager.setFragmentResultListener("settingsOffCanvasPreviewCountChanged", viewLifecycleOwner) { _, _ -> adapter.refreshPreviewCount(); updateSharedGeometry() }
    }

    override fun onResume() {
        super.onResume()
        val context = requireContext()
        val limited = hasLimitedVisualMediaAccess(context)
        // The search is cancelled and the startup snapshot invalidated whenever full visual media
        // access is not held.
        if (!hasVisualMediaAccess(context) || limited) {
            searchHelper.cancel()
            startup?.invalidateAccess()
        }
        if (!limited && hasVisualMediaAccess(context)) {
            // With full access, a refresh runs only after the album bootstrap read has happened,
            // and never in transfer picker mode.
            if (albumBootstrapRead && !transferAlbumPicker) viewModel.refreshVisualMediaAccess()
        } else {
            // In transfer picker mode with reduced access, the album list is emptied and no longer
            // treated as coming from cache.
            if (transferAlbumPicker) {
                destinationAlbumsFromCache = false
                showAlbumSnapshot(emptyList())
            }
            viewModel.refreshVisualMediaAccess(limited)
        }
        binding.btnMediaAccess.isVisible = hasLimitedVisualMediaAccess(requireContext())
        binding.btnMediaAccess.setOnClickListener { requestAlbumMediaAccess() }
        adapter.refreshBadges()
        // Returning to this screen ends any "browsing a selected album" state set by a click.
        browsingSelectedAlbum = false
        selection.onChanged?.invoke()
    }

    override fun onDestroyView() {
        priorityHeader = null
        sharedAlbums = emptyList()
        // The offset listener calls updateSharedTitle, so it is detached before the shared
        // collection is closed and nulled.
        binding.appBar.removeOnOffsetChangedListener(sharedTitleOffset)
        sharedCollection?.let {
            // Passes and scroll position are saved before close() so a recreated view can restore
            // them.
            loopPasses = it.passes
            sharedIndex = it.state.firstVisibleItemIndex
            sharedOffset = it.state.firstVisibleItemScrollOffset
            it.close()
        }
        sharedCollection = null
        startup = null
        pendingReturnFolder = null
        adapter.releaseNativeAds()
        headerCountsJob?.cancel()
        duplicateScopeJob?.cancel()
        duplicateScopeAlbums = null
        duplicateScope.invalidate()
        alphabetStrip = null
        searchHelper.cancel()
        // Selection callbacks, the drawer and the selection itself are left alone while a choice
        // host is set.
        if (choiceHost == null) {
            selection.onChanged = null
            selectionDrawer.dismiss()
            if (!browsingSelectedAlbum) selection.clear()
        }
        super.onDestroyView()
    }

    private fun setObservers() {
        createAlbumViewModel.busy.observe(viewLifecycleOwner) { binding.btnCreateAlbum.isEnabled = !it }
        createAlbumViewModel.result.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { result ->
                result.exceptionOrNull()?.let { MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.create_album).setMessage(it.message ?: getString(R.string.create_album_failed)).setPositiveButton(android.R.string.ok, null).show(); return@observe }
                val name = result.getOrThrow()
                DuplicateScanCompletion.success(getString(R.string.album_created, name))
                // In move mode, the new album becomes the move target at once, built from its
                // created path with a zero count and no previews.
                if (moveModeActive) createAlbumViewModel.createdPath?.let { startMoveToAlbum(Album(name, 0L, emptyList(), it)) }
                headerSearch.query = ""
                viewModel.refreshAlbumMetadata()
            }
        }
        binding.btnCancelMove.setOnClickListener(::onCancelMoveClick)

        moveMediaViewModel.moveMode.observe(viewLifecycleOwner, ::onMoveModeChange)
        moveMediaViewModel.moveEvent.observe(viewLifecycleOwner, ::onMoveEvent)

        // Transfer picker mode observes albums only, not media items.
        if (!transferAlbumPicker) viewModel.mediaItems.observe(viewLifecycleOwner, ::onMediaItemsChange)
        viewModel.albums.observe(viewLifecycleOwner, ::onAlbumsChange)

        viewModel.isLoadingMediaItemsMLD().observe(viewLifecycleOwner, ::onMediaLoadingChange)
        viewModel.isLoadingAlbumsMLD().observe(viewLifecycleOwner, ::onAlbumsLoadingChange)
    }

    companion object
}
