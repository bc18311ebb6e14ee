/*
 * Reloads the opened album. Received items are read on the IO dispatcher and merged with the
 * current items on the Default dispatcher. The result is then stored on the fragment and published
 * to the header and list on the caller's context.
 */
package app.iso.gk.ui.album

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AlbumRefreshScope
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.LibraryDebugLog
import app.obvoto.shared.screens.showPullRefreshIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlbumInfoFragment.refreshAlbumContents(
    items: List<MediaItemObj>,
    scope: AlbumRefreshScope?,
) {
    val roots = GalleryProfiles.scope(requireContext())
    val appContext = requireContext().applicationContext
    val profileId = GalleryProfiles.active(appContext).id
    val folderKey = arguments?.getString("albumFolderKey")

    val received = withContext(Dispatchers.IO) {
        loadReceivedItems(appContext, profileId, folderKey)
    }

    val refreshed = withContext(Dispatchers.Default) {
        refreshAlbumItems(received, scope, items, roots)
    }

    // The fragment counts as ready if something was received, if current items exist, or if
    // loading is reported false; a null loading value does not count as finished.
    openedContentsReady = received != null || items.isNotEmpty() || viewModel.isLoadingMediaItemsMLD.value == false
    openedAlbumItems = refreshed

    binding.swipeRefresh.isRefreshing = showPullRefreshIndicator(
        binding.swipeRefresh.isRefreshing,
        !(received != null || viewModel.isLoadingMediaItemsMLD.value != true && openedContentsReady),
    )
    updateHeaderMediaCounts(refreshed)
    submitOpenedAlbumItems()
    LibraryDebugLog.mark(requireContext(), "album.refresh.published", "items=${refreshed.size}")
}
