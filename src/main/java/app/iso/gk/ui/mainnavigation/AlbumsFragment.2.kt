package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.CloudAlbum
import app.iso.gk.sync.RemoteFolderView
import app.iso.gk.sync.StreamMediaProvider
import app.iso.gk.sync.cloudPriority
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumMediaFilter
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.NameSearch
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.hasLimitedVisualMediaAccess
import app.iso.gk.utils.hasVisualMediaAccess
import app.iso.gk.utils.orderBrowsePriorities
import app.iso.gk.utils.visualMediaPermissions
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumsFragment : Fragment() {

    private var moveModeActive = false
    var sharedAlbums: List<CloudAlbum> = emptyList()
    private val localSelection = GallerySelection()
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    var systemMoveDraft: String? = null
    private var priorityHeader: PriorityHeader? = null
    private var pickerLayout: LibraryViewType? = null
    private var pickerColumns = 3

    private lateinit var emptyState: SharedBrowserEmptyState

    private val searchHelper by lazy { MediaSearchHelper.forAlbums(lifecycleScope) }

    private val selection: GallerySelection
        get() = choiceHost?.chosenAlbums ?: localSelection

    /**
     * Cloud access is offered only outside the full album picker and move mode, with at least one
     * shared album, and when GalleryProfiles.scope is null.
     */
    private fun hasCloudAccess() = !fullAlbumPicker && !moveModeActive && sharedAlbums.isNotEmpty() && GalleryProfiles.scope(requireContext()) == null
    fun renderCloudAlbums() {
        val context = context ?: return
        priorityHeader?.showCloudAccess(hasCloudAccess())
        // Each album must pass the same mode checks plus both search filters, so cloud rows never
        // show in picker or move mode or under a profile scope.
        val shared = sharedAlbums.filter {
            !fullAlbumPicker &&
                !moveModeActive &&
                GalleryProfiles.scope(context) == null &&
                NameSearch.prepare(searchQuery).matches(it.root.name) &&
                AlphabetSearchFilter.matches(it.root.name, alphabet.selected)
        }.map { album ->
            val photoCount = album.visual.count { file ->
                RemoteFolderView.photos.contains(file.name.substringAfterLast('.').lowercase(Locale.ROOT))
            }
            Album(
                name = album.root.name,
                id = ExternalDocumentMetadata.stableId(album.key),
                images = album.visual.take(4).map { file ->
                    val uri = StreamMediaProvider.uri(context, album.peer, album.root.root, file.name, file.size).buildUpon().appendQueryParameter("thumbnail", "1").build()
                    val extension = file.name.substringAfterLast('.').lowercase(Locale.ROOT)
                    // mediaType 1 marks a photo extension and 3 everything else, the same two
                    // values albumMediaType accepts.
                    MediaItemObj(ExternalDocumentMetadata.stableId(uri.toString()), uri, file.name, mediaType = if (RemoteFolderView.photos.contains(extension)) 1 else 3)
                },
                folderPath = album.key,
                itemCount = album.visual.size,
                photoCount = photoCount,
                videoCount = album.visual.size - photoCount
            )
        }.filter { album -> albumMediaType == 0 || AlbumMediaFilter.matches(albumMediaType, album.photoCount, album.videoCount) }
        // Cloud rows join the local page and are sorted with the album sort settings.
        val merged = if (shared.isEmpty()) localPage else MediaSortUtil.sortAlbums(
            localPage + shared,
            SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, context),
            if (PrioritySorting.pins(context, "albums")) SettingsSharedPrefs.getPinnedAlbumKeys(context).toSet() else emptySet(),
            SettingsSharedPrefs.getRecycleBinPosition(context),
            if (PrioritySorting.favorites(context, "albums")) AlbumFavorites.keys(context) else emptySet()
        )
        val sameGroup = PrioritySorting.prefs(context).getBoolean("albums:cloud", false)
        // Cloud rows are recognised only by a folderPath starting with "jg-cloud/".
        val ordered = merged.cloudPriority(sameGroup) { album -> album.folderPath?.startsWith("jg-cloud/") == true }
        adapter.submitList(
            if (ordered === merged && startup?.preview != true) merged else orderBrowsePriorities(
                ordered,
                rank = MediaSortUtil::albumRank,
                key = MediaSortUtil::albumKey
            )
        )
        // Counts local plus cloud rows after filtering.
        displayedAlbumCount = merged.size
        updateEmptyState()
    }

    private var albumMediaType = 0

    private var searchQuery = ""
    private var searchExpanded = false
    private var localPage: List<Album> = emptyList()
    private val alphabet = AlphabetSearchFilter()
    private val hasSearchFilter get() = searchQuery.isNotBlank() || alphabet.selected.isNotEmpty()
    private var startup: FirstScreenSnapshot<Album>? = null
    private var loopPasses = 1
    private var sharedIndex = 0
    private var sharedOffset = 0
    private var displayedAlbumCount = 0

    /**
     * The launcher is registered during construction because registerForActivityResult has to run
     * before the fragment is created.
     */
    private val mediaAccessLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Access is re-read whether or not the permissions were granted.
            viewModel.refreshVisualMediaAccess(true)
            if (hasAlbumMediaAccess()) {
                bootstrapAlbumIndex()
            } else if (view != null) {
                emptyState.setMessage("Allow photo and video access to see your albums. Tap to try again.")
                updateEmptyState()
            }
        }
    private var requestedMediaAccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored column count is clamped to 1..6. The default is 3.
        pickerColumns = savedInstanceState?.getInt("albums.picker.columns", 3)?.coerceIn(1, 6) ?: 3
        // Only the list layout is persisted. Otherwise pickerLayout stays null.
        if (savedInstanceState?.getBoolean("albums.picker.list") == true) pickerLayout = LibraryViewType.LIST
        loopPasses = savedInstanceState?.getInt("albums.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("albums.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("albums.shared.offset") ?: 0
        requestedMediaAccess = savedInstanceState?.getBoolean("albums.access.requested") ?: false
        systemMoveDraft = savedInstanceState?.getString("albums.systemMoveDraft")
        savedInstanceState?.getStringArrayList("search.letters")?.forEach(alphabet::toggle)
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("albums.search.query").orEmpty()
            searchExpanded = savedInstanceState.getBoolean("albums.search.expanded")
            // A collapsed search never keeps its query.
            if (!searchExpanded) searchQuery = ""
            val type = savedInstanceState.getInt("albums.media.type", 0)
            // Only 1 and 3 are valid filter types. Anything else falls back to 0.
            albumMediaType = if (type == 1 || type == 3) type else 0
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("albums.systemMoveDraft", systemMoveDraft)
        outState.putInt("albums.picker.columns", pickerColumns)
        outState.putBoolean("albums.picker.list", pickerLayout == LibraryViewType.LIST)
        // Live collection state wins. Without a collection, the values restored in onCreate are
        // written back, so a second save keeps them.
        outState.putInt("albums.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt("albums.shared.index", sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex)
        outState.putInt("albums.shared.offset", sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset)
        outState.putBoolean("albums.access.requested", requestedMediaAccess)
        outState.putStringArrayList("search.letters", ArrayList(alphabet.selected))
        outState.putString("albums.search.query", searchQuery)
        outState.putBoolean("albums.search.expanded", searchExpanded)
        outState.putInt("albums.media.type", albumMediaType)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("albums.search.query").orEmpty()
            searchExpanded = savedInstanceState.getBoolean("albums.search.expanded")
            if (!searchExpanded) searchQuery = ""
        }
        renderSearchHeader()
        submitFilteredAlbums()
    }

    private fun hasAlbumMediaAccess(): Boolean {
        val context = requireContext()
        return hasVisualMediaAccess(context)
    }

    /**
     * Starts loading the media index, and the albums if none are loaded yet,
     * when no media index exists.
     */
    private fun bootstrapAlbumIndex() {
        // Nothing is started once a media index exists. Albums load first only when none are
        // loaded.
        if (viewModel.mediaItems.value == null) {
            if (viewModel.albums.value == null) {
                viewModel.loadAlbums()
            }
            viewModel.loadMediaItems()
        }
    }

    /** Whether the destination albums were shown from the cache. */
    private var destinationAlbumsFromCache = false

    /**
     * Shows cached destination albums when full, unlimited media access is granted;
     * otherwise builds them from the media index.
     */
    private fun loadDestinationAlbums() {
        // Reuses the loaded media index when present.
        fun loadIndexIfNeeded() {
            val indexed = viewModel.mediaItems.value
            if (indexed == null) {
                bootstrapAlbumIndex()
            } else {
                viewModel.loadAlbums(indexed)
            }
        }
        val existing = viewModel.albums.value
        // An empty album list is treated as not loaded.
        if (!existing.isNullOrEmpty()) return
        val context = requireContext().applicationContext
        // The cache is used only with all-files access and full, unlimited visual media access.
        if (hasAllFilesAccess() && hasAlbumMediaAccess() && !hasLimitedVisualMediaAccess(context)) {
            viewLifecycleOwner.lifecycleScope.launch {
                val cached = withContext(Dispatchers.IO) { loadCachedAlbums(context) }
                // Access and the album list are checked again after the IO switch, since either
                // can change while loading. Albums that arrived meanwhile win over the cache.
                if (!hasAlbumMediaAccess() || hasLimitedVisualMediaAccess(context) || !hasAllFilesAccess() || !viewModel.albums.value.isNullOrEmpty()) return@launch
                if (cached.isNotEmpty()) {
                    destinationAlbumsFromCache = true
                    showAlbumSnapshot(cached)
                } else loadIndexIfNeeded()
            }
            // Returns here so the index is not loaded alongside the cache.
            return
        }
        loadIndexIfNeeded()
    }

    private fun requestAlbumMediaAccess() {
        // When offerSetup returns true, no permission request is made and requestedMediaAccess is
        // left unchanged.
        if (app.iso.gk.utils.AppAppearance.offerSetup(requireActivity())) return
        requestedMediaAccess = true
        mediaAccessLauncher.launch(visualMediaPermissions)
    }

    companion object
}
