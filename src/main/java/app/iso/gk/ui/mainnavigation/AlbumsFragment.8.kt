package app.iso.gk.ui.mainnavigation

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AlbumMediaFilter
import app.iso.gk.utils.AlbumMediaFilterButtons
import app.iso.gk.utils.AlbumsAudioVisibility
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.MoveMediaEvent
import app.obvoto.shared.screens.showPullRefreshIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumsFragment : Fragment() {
    private lateinit var binding: LayoutAlbumsBinding
    private var startup: FirstScreenSnapshot<Album>? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var albumCount = 0
    private var displayedAlbumCount = 0
    private var searchQuery: String? = null
    private var manuallyRefreshing = false
    private var allAlbums: List<Album> = emptyList()
    private val duplicateScope = SearchDuplicateScope()
    private var duplicateScopeAlbums: List<Album>? = null
    private var duplicateScopeJob: Job? = null
    private val alphabet = AlphabetSearchFilter()

    private var moveModeActive = false
    private var destinationAlbumsFromCache = false
    private var albumMediaType = 0

    private fun showAlbumSnapshot(albums: List<Album>) {
        val profileRoots = GalleryProfiles.scope(requireContext())
        allAlbums = if (fullAlbumPicker) {
            albums
        } else {
            albums.filter { AlbumsAudioVisibility.show(it) && GalleryProfiles.allows(profileRoots, it.folderPath) }
        }
        albumCount = allAlbums.size

        if (transferAlbumPicker) {
            binding.layoutHeaderMusic.visibility = View.GONE
            // Header counts sum the unfiltered albums, not the profile- and audio-filtered list.
            binding.layoutHeaderPhotos.setHeaderMediaCount(binding.txtHeaderPhotoCount, albums.sumOf { it.photoCount })
            binding.layoutHeaderVideos.setHeaderMediaCount(binding.txtHeaderVideoCount, albums.sumOf { it.videoCount })
        }
        updateAlbumsTitle()

        submitFilteredAlbums()
    }

    private fun toggleAlbumMediaType(type: Int) {
        // Choosing the active type again clears it back to 0, meaning all types.
        albumMediaType = if (albumMediaType == type) 0 else type
        submitFilteredAlbums()
    }

    private fun openSearchDuplicates() {
        if (selection.hasSelection()) {
            onSelectionAction(R.id.btnFindDuplicates)
            return
        }

        // A tap during a running build is ignored rather than starting a second one.
        if (duplicateScopeJob?.isActive == true) return

        // Filter state is captured before the launch so the items match what was on screen when
        // the action was taken.
        val albums = duplicateScopeAlbums
        val mediaItems = viewModel.mediaItems.value
        val scopeTitle = getString(R.string.albums)
        val scopeQuery = searchQuery
        val scopeLetter = alphabet.selected
        val scopeUserSearched = hasSearchFilter
        val scopeMediaType = albumMediaType

        // With no filtered result yet, or no media list, the scope opens without prebuilt items.
        if (albums == null || mediaItems == null) {
            duplicateScope.open(this, scopeTitle, scopeQuery, scopeLetter, scopeUserSearched)
            return
        }

        duplicateScopeJob = viewLifecycleOwner.lifecycleScope.launch {
            val items = withContext(Dispatchers.Default) {
                buildDuplicateItems(albums, mediaItems, scopeMediaType)
            }
            // The build runs off the main thread, so by the time it returns the view may be paused
            // or destroyed; nothing is opened unless it is still resumed.
            if (!viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            // The media list changed while the items were built, so they are not published.
            if (viewModel.mediaItems.value !== mediaItems) {
                duplicateScope.open(this@AlbumsFragment, scopeTitle, scopeQuery, scopeLetter, scopeUserSearched)
                return@launch
            }
            duplicateScope.publishDistinct(items)
            try {
                duplicateScope.open(this@AlbumsFragment, scopeTitle, scopeQuery, scopeLetter, scopeUserSearched)
            } finally {
                // Runs in finally so the published items are dropped even if opening throws; they
                // serve only this one open.
                duplicateScope.invalidate()
            }
        }
    }

    private fun submitFilteredAlbums() {
        // Any filter change makes a pending build and the last result stale, so both are dropped.
        // A null list makes the duplicate action fall back to opening without items.
        duplicateScopeJob?.cancel()
        duplicateScopeAlbums = null
        AlbumMediaFilterButtons.renderButtons(
            binding.layoutHeaderPhotos,
            binding.layoutHeaderVideos,
            albumMediaType
        )
        val selectedMediaType = albumMediaType
        val selectedLetter = alphabet.selected
        // When neither a media type nor a letter is chosen, the filter is null instead of a check
        // that always passes.
        val extraFilter: ((Album) -> Boolean)? =
            if (selectedMediaType != 0 || selectedLetter.isNotEmpty()) {
                { album ->
                    AlbumMediaFilter.matches(
                        selectedMediaType,
                        album.photoCount,
                        album.videoCount
                    ) &&
                        AlphabetSearchFilter.matches(album.name, selectedLetter)
                }
            } else {
                null
            }
        searchHelper.search(
            items        = allAlbums,
            query = searchQuery,
            extraFilter  = extraFilter,
            onResult = { result ->
                if (view == null) return@search
                duplicateScopeAlbums = result
                displayedAlbumCount = result.size
                updateAlbumsTitle()
                if (startup?.submit(
                    result,
                        sourceNeedsGeneration =
                            !viewModel.visualCatalogReady() ||
                                viewModel.isLoadingAlbumsMLD.value != false ||
                                viewModel.isLoadingMediaItemsMLD.value == true,
                    fresh = !hasSearchFilter && albumMediaType == 0
                ) == false) return@search
                binding.root.post {
                    if (view != null) {
                        updateEmptyState()
                        LibraryDebugLog.mark(requireContext(), "albums.ui.ready", "albums=${adapter.itemCount}")
                    }
                }
                updateEmptyState()
            }
        )
    }

    @Suppress("UNUSED_PARAMETER") private fun onCancelMoveClick(view: View) {
        moveMediaViewModel.cancelMove()
        // Returns to the picker only when the picker is inside this screen. A source picker or an
        // activity started as a move picker is finished with RESULT_CANCELED instead.
        if (!sourcePickerMode && !requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
            closeDestinationPicker()
            return
        }
        requireActivity().setResult(AppCompatActivity.RESULT_CANCELED)
        requireActivity().finish()
    }

    private fun onMoveModeChanged(moveMode: Boolean) {
        // Events are ignored while another choice host or destination sheet owns the move flow.
        if (choiceHost != null || hasOtherDestinationSheet()) return
        moveModeActive = moveMode
        updateFolderPickerButton()
        binding.btnCancelMove.visibility = if (moveMode || fullAlbumPicker) View.VISIBLE else View.GONE
        if (moveMode) {
            // Entering move mode clears the media type filter and scrolls to the top, so every
            // destination album is reachable.
            albumMediaType = 0
            renderSearchHeader()
            submitFilteredAlbums()
            sharedCollection?.resetToTop()
        }
        updateAlbumsTitle()
    }

    private fun onMoveEvent(event: SingleEvent<MoveMediaEvent>) {
        if (choiceHost != null || hasOtherDestinationSheet()) return
        when (val moveEvent = event.getContentIfNotHandled()) {
            is MoveMediaEvent.Queued -> {
                requireContext().showMessage(
                    "${if (moveMediaViewModel.copyOnly) "Copy" else "Move"} queued • ${moveEvent.batches} batches remaining"
                )
                if (requireActivity().intent.getBooleanExtra(
                        "app.iso.gk.MOVE_PICKER",
                        false
                    )
                ) {
                    // Returns the queue request id and the copy flag so the caller can track the
                    // queued batches.
                    requireActivity().setResult(
                        AppCompatActivity.RESULT_OK,
                        android.content.Intent()
                            .putExtra("move_queue_request_id", moveEvent.requestId)
                            .putExtra("app.iso.gk.COPY_MODE", moveMediaViewModel.copyOnly)
                    )
                    requireActivity().finish()
                } else closeDestinationPicker()
            }
            is MoveMediaEvent.Started -> {
                val message = if (moveEvent.total == 1) {
                    getString(R.string.moving_single_to_album, moveEvent.albumName)
                } else {
                    getString(R.string.moving_to_album, moveEvent.total, moveEvent.albumName)
                }
                requireContext().showMessage(message)
            }
            is MoveMediaEvent.AlreadyInDestination -> closeDestinationPicker()
            is MoveMediaEvent.Complete -> navigateToMoveOrigin()
            MoveMediaEvent.Canceled -> requireContext().showMessage(
                if (moveMediaViewModel.copyOnly) "Copy canceled" else getString(R.string.move_canceled)
            )
            MoveMediaEvent.Error -> requireContext().showMessage(
                if (moveMediaViewModel.copyOnly) {
                    "Could not copy the selected media. Check folder access and available storage."
                } else {
                    getString(R.string.move_error)
                }
            )
            // Null means the event was already handled elsewhere.
            null -> Unit
        }
    }

    private fun onMediaItemsChanged(items: List<MediaItemObj>) {
        LibraryDebugLog.mark(requireContext(), "albums.media.observe", "items=${items.size}")
        updateHeaderMediaCounts(items)
        viewModel.loadAlbums(items)
    }

    private fun onAlbumsChanged(albums: List<Album>) {
        LibraryDebugLog.mark(requireContext(), "albums.ui.submit", "albums=${albums.size}")
        // While destination albums come from the cache, an empty list does not wipe them. The
        // first list that is shown clears the flag.
        if (albums.isNotEmpty() || !destinationAlbumsFromCache) {
            destinationAlbumsFromCache = false
            showAlbumSnapshot(albums)
        }
    }

    private fun onAlbumsLoadingChanged(isLoading: Boolean?) {
        // Only an explicit false ends a manual refresh; null leaves it running.
        if (isLoading == false) manuallyRefreshing = false
        updateEmptyState()
    }

    private fun onLoadingFlagChanged(it: Boolean?) = updateEmptyState()

    private fun updateEmptyState() {
        // Null loading flags count as not loading. Empty and loading never show together, because
        // each needs the opposite flag state.
        val showEmpty = viewModel.isLoadingMediaItemsMLD.value != true &&
            viewModel.isLoadingAlbumsMLD.value != true &&
            displayedAlbumCount == 0
        val showLoading = viewModel.isLoadingMediaItemsMLD.value == true ||
            viewModel.isLoadingAlbumsMLD.value == true
        binding.layoutNoData.root.visibility = if (showEmpty) View.VISIBLE else View.GONE
        binding.swipeRefresh.isRefreshing = showPullRefreshIndicator(manuallyRefreshing, showLoading)
    }

}
