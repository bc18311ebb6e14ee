/*
 * Shows the device's albums in a Compose-hosted grid and also serves as a folder picker when
 * moving or copying media, choosing a source folder, or choosing albums for a host fragment. The
 * mode is never stored; getters read the activity intent extras, the parent fragment and the
 * move-mode LiveData each time they are asked. Media items from LibraryViewModel feed the header
 * counts and loadAlbums. The resulting albums pass through showAlbumSnapshot and
 * submitFilteredAlbums, which applies search, letter and media-type filters, and then reach the
 * adapter. Outside pickers, an albumsState flow plus shared folders from paired devices go through
 * renderCloudAlbums, which merges cloud rows into localPage. Search, filter, picker-column and
 * scroll state survive in the saved-instance bundle, while view-bound helpers are rebuilt in
 * onCreateView and onViewCreated and released in onDestroyView.
 */
package app.iso.gk.ui.mainnavigation

import app.obvoto.shared.screens.countBrowseMedia
import app.obvoto.shared.screens.BrowseMediaCounts
import app.iso.gk.utils.AlbumsCache
import androidx.core.os.bundleOf
import android.content.Context
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.core.view.isGone
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.AndroidFolderViewing
import app.iso.gk.sync.CloudAlbum
import app.iso.gk.sync.QuickSend
import app.iso.gk.sync.RemoteFolderBrowser
import app.iso.gk.sync.RemoteFolderView
import app.iso.gk.sync.StreamMediaProvider
import app.iso.gk.sync.cloudAlbums
import app.iso.gk.sync.cloudPriority
import app.iso.gk.sync.streamPeers
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.custom.showPickerColumnControls
import app.iso.gk.ui.edit.AlbumNameInput
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.edit.CreateMoveAlbumDialog
import app.iso.gk.ui.offcanvas.AlbumChoiceHost
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumMediaFilter
import app.iso.gk.utils.AlbumMediaFilterButtons
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.AlbumsAudioVisibility
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSharing
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.NameSearch
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.StorageTreePath
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.hasLimitedVisualMediaAccess
import app.iso.gk.utils.hasVisualMediaAccess
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.orderBrowsePriorities
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.getVisualMediaPermissions
import app.iso.gk.viewmodel.CreateAlbumViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaEvent
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.iso.gk.viewmodel.MoveOrigin
import app.obvoto.shared.gestures.BrowseColumnTransition
import app.obvoto.shared.screens.showPullRefreshIndicator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.text.Collator
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumsFragment : Fragment() {
    /**
     * Created in onViewCreated and nulled in onDestroyView, so calls on it go through the
     * safe-call operator and do nothing while there is no view.
     */
    private var priorityHeader: PriorityHeader? = null
    /**
     * View-scoped first-screen snapshot. While its preview flag is true the grid shows snapshot
     * rows, so pinch, fast scroll and collection interaction are all disabled.
     */
    private var startup: FirstScreenSnapshot<Album>? = null
    /**
     * Becomes true once the snapshot's trailing block or postBootstrap has run for the current
     * view. Until then onViewCreated defers loading and onResume skips the access refresh.
     */
    private var albumBootstrapRead = false
    private var headerCountsJob: Job? = null
    /**
     * Number of rows actually shown after search, letter and media-type filtering, or after the
     * cloud merge. It drives the empty state and the search-results title.
     */
    private var displayedAlbumCount = 0
    /**
     * Total albums after profile and audio filtering but before search. The plain title uses it
     * unless a media-type filter is active.
     */
    private var albumCount: Int = 0
    /**
     * Media-type filter. 0 means all, 1 means photos and 3 means videos, matching the values the
     * photos and videos header buttons pass and the mediaType given to cloud previews.
     */
    private var albumMediaType: Int = 0
    private var alphabetStrip: AlphabetSearchStrip? = null
    private lateinit var binding: LayoutAlbumsBinding
    /**
     * Set when an album is opened while a selection exists, so onDestroyView keeps the selection
     * for the return trip. onResume resets it.
     */
    private var browsingSelectedAlbum = false
    /** Whether the destination albums were shown from the cache. */
    private var destinationAlbumsFromCache = false
    /**
     * Last search result, kept for the duplicate search. It is nulled whenever the filter is
     * rerun, so openSearchDuplicates never builds items from rows the user no longer sees.
     */
    private var duplicateScopeAlbums: List<Album>? = null
    private var duplicateScopeJob: Job? = null
    private lateinit var emptyState: SharedBrowserEmptyState
    private lateinit var headerSearch: SharedHeaderSearch
    /**
     * Mirrors the move-mode LiveData. It only updates when this fragment is not behind another
     * destination sheet and has no choice host.
     */
    private var moveModeActive = false
    /**
     * Fallback collapsing-toolbar title, used when PATH layout has no section heading to show.
     */
    private var overviewTitle: CharSequence? = null
    /**
     * Captured once per view from fullAlbumPicker in onCreateView. It selects in-memory column
     * settings instead of the persisted ones and turns off loop scrolling.
     */
    private var pickerGrid = false
    /**
     * Saved across recreation so the permission request in onViewCreated is made at most once per
     * fragment instance.
     */
    private var requestedMediaAccess = false
    private var searchExpanded = false
    private var sharedCollection: SharedAndroidBrowseCollection? = null

    /**
     * Taken from the App instance rather than the fragment's view-model store, so every screen
     * using App's libraryViewModel sees the same albums and media index.
     */
    internal val viewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }
    /**
     * Activity-scoped, so the destination sheet and this fragment read the same move mode, staged
     * selection and move events.
     */
    private val moveMediaViewModel: MoveMediaViewModel by activityViewModels()
    private val createAlbumViewModel: CreateAlbumViewModel by viewModels()

    /**
     * When a draft id exists, the selection was written to disk before the system picker opened.
     * Restoring it runs asynchronously, and the early return stops useSystemFolder from running
     * twice, because saveSystemFolderPick calls it itself.
     */
    private val sourceFolderPicker = registerForActivityResult(OpenDocumentTree()) { uri ->
        systemMoveDraft?.let { sessionId -> val appContext = requireContext().applicationContext; lifecycleScope.launch { saveSystemFolderPick(uri, appContext, sessionId) }; return@registerForActivityResult }; useSystemFolder(uri)
    }

    /**
     * The album name was parked in createAlbumViewModel before this launch, and create reads it
     * together with the picked tree URI, which may be null on cancel.
     */
    private val createAlbumFolderPicker = registerForActivityResult(OpenDocumentTree()) { uri -> createAlbumViewModel.create(uri) }
    /**
     * Lazy, so choiceHost is read once at first use and the adapter keeps that flag for the
     * fragment's whole life.
     */
    private val adapter by lazy { AlbumAdapter(requireContext(), choiceHost == null, true) }
    private val searchHelper by lazy { MediaSearchHelper.forAlbums(lifecycleScope) }
    /**
     * Used only when no choice host supplies its own selection. See the selection getter.
     */
    private val localSelection = GallerySelection()
    var sharedAlbums: List<CloudAlbum> = emptyList()
    /**
     * Local rows from albumsState or the first-screen snapshot. renderCloudAlbums appends cloud
     * rows to this list.
     */
    private var localPage: List<Album> = emptyList()
    /**
     * Albums after profile and audio filtering, which submitFilteredAlbums searches over.
     */
    private var allAlbums: List<Album> = emptyList()
    private val duplicateScope = SearchDuplicateScope()
    private var searchQuery = ""
    private val alphabet = AlphabetSearchFilter()
    /**
     * After the permission dialog returns, the access state is refreshed first so
     * hasAlbumMediaAccess reads the new grant. The view check covers a result that arrives while
     * no view exists.
     */
    private val mediaAccessLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.refreshVisualMediaAccess(true)
            if (hasAlbumMediaAccess()) {
                bootstrapAlbumIndex()
            } else if (view != null) {
                emptyState.message = "Allow photo and video access to see your albums. Tap to try again."
                updateEmptyState()
            }
        }
    /**
     * Picker column count, clamped to 1..MAX_PICKER_COLUMNS. Unlike normal browse columns it is
     * never written to settings, only to the instance bundle.
     */
    private var pickerColumns = 3
    /**
     * Null means the picker shows the default grid until a pinch or the stepper picks a layout.
     */
    private var pickerLayout: LibraryViewType? = null
    /**
     * Loop-scroll pass count for the main grid, copied from the collection in onDestroyView and
     * onSaveInstanceState so the position survives recreation.
     */
    private var loopPasses = 1
    /**
     * Lazy, and every lambda reads sharedCollection or binding at call time, so one controller
     * keeps working across view recreations. The isInitialized check covers calls made before the
     * first inflation.
     */
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            this,
            ::buildSelectionActions,
            { count: Int -> "$count ${getString(R.string.albums)}" },
            ::onSelectionAction,
            { selection.clear() },
            { if (::binding.isInitialized) binding.root else null },
            { null },
            selection,
            { selectedMediaItems() },
            { selectedNoteAttachments() },
            { adapter },
            { position: Int -> sharedCollection?.scrollTo(position) },
            { px: Int -> sharedCollection?.selectionInset = px }
        )
    }
    /**
     * Held in a field so onDestroyView can remove the same listener instance it added.
     */
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { layout, i -> sharedTitleOffsetChanged(layout, i) }
    private var manuallyRefreshing = false
    private var sharedIndex: Int = 0
    private var sharedOffset: Int = 0
    /**
     * Album key to scroll to. It is cleared only once the key is found in the adapter, so every
     * rows-changed callback retries until the album appears.
     */
    private var pendingReturnFolder: String? = null
    /**
     * Blocks a second launch while the staged selection is still being written to disk.
     */
    private var systemPickerPreparing = false
    /**
     * Session id of the selection saved for the system folder picker. It is kept in the bundle so
     * the restore still works if the process dies while the picker is open.
     */
    var systemMoveDraft: String? = null

    companion object {
        private const val SYSTEM_MOVE_DRAFT_KEY = "albums.systemMoveDraft"
        const val RETURN_FOLDER_KEY = "albums.returnFolder"
        /**
         * Upper bound for picker columns, both on restore and in the stepper and pinch paths.
         */
        private const val MAX_PICKER_COLUMNS = 6

        /** Filters the albums grid again when the query has changed. */
        fun applySearchQuery(fragment: AlbumsFragment, query: String) {
            // Same-query calls return early, so the duplicate job is not cancelled and the search
            // is not rerun needlessly.
            if (fragment.searchQuery == query) return
            fragment.searchQuery = query
            fragment.submitFilteredAlbums()
        }

        /** Remembers the folder to return to and reveals it in the grid. */
        fun revealPendingFolder(fragment: AlbumsFragment, folderKey: String?) {
            fragment.pendingReturnFolder = folderKey
            fragment.revealReturnFolder()
        }
    }

    fun refreshAlbumChoices() { adapter.refreshSelectionControls() }

    /**
     * The app bar is expanded without animation so the button is on screen, then the button pulses
     * from 1 to 1.18 and back, 250 ms each way. The end action checks the view because the
     * fragment may be gone by then. The accessibility event makes screen readers announce the
     * focused button.
     */
    fun focusSystemFolderPicker() {
        binding.appBar.setExpanded(true, false)
        val button = binding.btnSystemFolderPicker
        button.isVisible = true
        button.contentDescription = "Choose music folder from system files"
        button.isFocusableInTouchMode = true
        button.requestFocus()
        button.animate().cancel()
        button.scaleX = 1f
        button.scaleY = 1f
        button.animate()
            .scaleX(1.18f)
            .scaleY(1.18f)
            .setDuration(250)
            .withEndAction {
                if (view != null) {
                    button.animate().scaleX(1f).scaleY(1f).setDuration(250).start()
                }
            }
            .start()
        button.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    private val choiceHost get() = parentFragment as? AlbumChoiceHost
    /**
     * True in any picker context: source picking, a choice host, the destination sheet, active
     * move mode, or the move-picker intent extra.
     */
    private val fullAlbumPicker get() = sourcePickerMode || choiceHost != null || parentFragment is AlbumsDestinationSheet ||
        moveMediaViewModel.moveMode.value == true ||
        requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)
    /**
     * True only inside the destination sheet for a move or copy, not when it is also choosing
     * sources or albums for a host.
     */
    private val transferAlbumPicker get() = parentFragment is AlbumsDestinationSheet && !sourcePickerMode && choiceHost == null
    private val sourcePickerMode get() = requireActivity().intent.getBooleanExtra("app.iso.gk.SOURCE_PICKER", false)

    /**
     * Hands the path back as an extra and the tree URI as data, then closes the picker activity.
     */
    private fun returnSource(path: String, uri: Uri? = null) {
        requireActivity().setResult(android.app.Activity.RESULT_OK, Intent().putExtra("app.iso.gk.SOURCE_PATH", path).setData(uri))
        requireActivity().finish()
    }

    private fun launchSystemFolderPicker() {
        // A draft id means a picker round trip is already in flight, so a repeated tap is ignored.
        if (systemPickerPreparing || systemMoveDraft != null) return
        // Only a plain move flow stages the view model's selection; source and choice pickers do
        // not move media.
        val staged = if (choiceHost == null && !sourcePickerMode) {
            moveMediaViewModel.systemPickerSelection()
        } else {
            null
        }
        // Inside the destination sheet the picked folder is useless without a staged selection, so
        // the picker is not opened.
        if (staged == null && !sourcePickerMode && choiceHost == null && parentFragment is AlbumsDestinationSheet) {
            requireContext().showMessage("Your selection is unavailable. Go back and select the files again.")
            return
        }
        if (staged == null) {
            sourceFolderPicker.launch(null)
            return
        }
        val appContext = requireContext().applicationContext
        systemPickerPreparing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The selection is written to storage so it outlives the activity result round
                // trip. Its session id is read back in the sourceFolderPicker callback.
                systemMoveDraft = withContext(Dispatchers.IO) {
                    SystemMoveDraft.saveSelection(appContext, staged)
                }
                sourceFolderPicker.launch(null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any partially written draft is deleted so no stale selection is restored on the
                // next pick.
                systemMoveDraft?.let { SystemMoveDraft.clear(appContext, it) }
                systemMoveDraft = null
                requireContext().showMessage(error.message ?: "Could not save your selection. Try again.")
            } finally {
                systemPickerPreparing = false
            }
        }
    }

    /**
     * Resolves the picked tree to a device path, keeps persistable read access, and keeps write
     * access unless a choice host only needs to read. The path then goes to the choice host, back
     * to the caller in source mode, or becomes a move destination for a restored transfer. Any
     * thrown error ends up in the failure message.
     */
    private fun useSystemFolder(uri: Uri?) {
        uri ?: return
        val pickerChoice = choiceHost
        val restoredTransfer = pickerChoice == null && !sourcePickerMode &&
            moveMediaViewModel.moveMode.value == true
        val context = requireContext()
        // StorageTreePath returning null, for example for a provider that is not local storage,
        // becomes an error whose message the failure branch shows.
        runCatching {
            val path = StorageTreePath.resolve(
                context,
                uri.authority,
                DocumentsContract.getTreeDocumentId(uri)
            ) ?: error("Choose a folder on this device or its SD card")
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                if (choiceHost == null) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
            try {
                context.contentResolver.takePersistableUriPermission(uri, flags)
            } catch (error: SecurityException) {
                if (!restoredTransfer || !FileAccessPrompt.hasRequiredAccess(context)) {
                    throw error
                }
            }
            path
        }.onSuccess { path ->
            choiceHost?.chooseFolder(path, uri) ?: if (sourcePickerMode) {
                returnSource(path, uri)
            } else if (restoredTransfer) {
                // Example: a path ending in /DCIM/Trips gives the name "Trips". A path whose last
                // segment is empty falls back to the whole path.
                val name = File(path).name.ifBlank { path }
                startMoveToAlbum(Album(name, 0, emptyList(), path))
            } else Unit
        }.onFailure { context.showMessage(it.message ?: "Folder access was not granted") }
    }

    private val selection: GallerySelection
        get() = choiceHost?.chosenAlbums ?: localSelection

    /**
     * Cloud rows are offered only outside pickers and move mode, when sharedAlbums is non-empty
     * and no gallery profile scope is active.
     */
    private fun hasCloudAccess() = !fullAlbumPicker && !moveModeActive && sharedAlbums.isNotEmpty() && GalleryProfiles.scope(requireContext()) == null
    /**
     * Builds Album rows from paired-device folders that pass search, letter and media-type
     * filters, then merges them with localPage. The merged list is re-sorted with the album sort
     * mode, pins, recycle-bin position and favourites. cloudPriority then groups cloud rows by the
     * "albums:cloud" preference, and the result goes to the adapter.
     */
    fun renderCloudAlbums() {
        val context = context ?: return
        priorityHeader?.showCloudAccess(hasCloudAccess())
        // The mode and profile conditions do not depend on the album, so in a picker, in move mode
        // or under a profile scope no cloud row passes.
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
                mediaItems = album.visual.take(4).map { file ->
                    val uri = StreamMediaProvider.uri(context, album.peer, album.root.root, file.name, file.size).buildUpon().appendQueryParameter("thumbnail", "1").build()
                    val extension = file.name.substringAfterLast('.').lowercase(Locale.ROOT)
                    MediaItemObj(ExternalDocumentMetadata.stableId(uri.toString()), uri, file.name, mediaType = if (RemoteFolderView.photos.contains(extension)) 1 else 3)
                },
                folderPath = album.key,
                mediaCount = album.visual.size,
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
        // Folder paths with the cloud prefix identify the rows that cloudPriority moves as a
        // group.
        val ordered = cloudPriority(merged, sameGroup) { album -> album.folderPath?.startsWith("jg-cloud/") == true }
        // When cloudPriority returns the same list instance and no preview is shown, the merged
        // order is used directly. Otherwise orderBrowsePriorities re-ranks the rows by album key.
        adapter.submitList(
            if (ordered === merged && startup?.preview != true) merged else orderBrowsePriorities(
                ordered,
                standardRank = MediaSortUtil::priorityAlbumRank,
                key = MediaSortUtil::getAlbumKey
            )
        )
        // Counts every merged row, which is what updateEmptyState compares against zero.
        displayedAlbumCount = merged.size
        updateEmptyState()
    }


    /**
     * True when a typed query or any alphabet letter is active. It switches the title to a result
     * count and keeps results out of the snapshot cache.
     */
    private val hasSearchFilter get() = searchQuery.isNotBlank() || alphabet.selected.isNotEmpty()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored values are clamped, so a bundle holding 9 columns comes back as 6.
        pickerColumns = savedInstanceState?.getInt("albums.picker.columns", 3)?.coerceIn(1, MAX_PICKER_COLUMNS) ?: 3
        if (savedInstanceState?.getBoolean("albums.picker.list") == true) pickerLayout = LibraryViewType.LIST
        loopPasses = savedInstanceState?.getInt("albums.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("albums.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("albums.shared.offset") ?: 0
        requestedMediaAccess = savedInstanceState?.getBoolean("albums.access.requested") ?: false
        systemMoveDraft = savedInstanceState?.getString("albums.systemMoveDraft")
        // Each saved letter is toggled on again in the fresh filter.
        savedInstanceState?.getStringArrayList("search.letters")?.forEach(alphabet::toggle)
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("albums.search.query").orEmpty()
            searchExpanded = savedInstanceState.getBoolean("albums.search.expanded")
            // A query without an expanded search bar would filter invisibly, so it is dropped.
            if (!searchExpanded) searchQuery = ""
            val type = savedInstanceState.getInt("albums.media.type", 0)
            // Only 1 or 3 are accepted; any other saved value falls back to 0, meaning all media.
            albumMediaType = if (type == 1 || type == 3) type else 0
        }
    }

    /**
     * Live collection values are preferred because the stored scroll and pass fields are only
     * refreshed in onDestroyView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("albums.systemMoveDraft", systemMoveDraft)
        outState.putInt("albums.picker.columns", pickerColumns)
        outState.putBoolean("albums.picker.list", pickerLayout == LibraryViewType.LIST)
        outState.putInt("albums.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt("albums.shared.index", sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex)
        outState.putInt("albums.shared.offset", sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset)
        outState.putBoolean("albums.access.requested", requestedMediaAccess)
        outState.putStringArrayList("search.letters", ArrayList(alphabet.selected))
        outState.putString("albums.search.query", searchQuery)
        outState.putBoolean("albums.search.expanded", searchExpanded)
        outState.putInt("albums.media.type", albumMediaType)
    }

    /**
     * Runs after onViewCreated, so headerSearch exists here. It re-reads the query and then
     * renders the header and filter once for both fresh and restored views.
     */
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
        // When an index already exists nothing is started, because onMediaItemsChanged already
        // rebuilds albums from it.
        if (viewModel.mediaItems.value == null) {
            if (viewModel.albums.value == null) {
                viewModel.loadAlbums()
            }
            viewModel.loadMediaItems()
        }
    }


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
        // Albums already in the view model are shown through the albums observer, so nothing more
        // is loaded.
        if (!existing.isNullOrEmpty()) return
        val context = requireContext().applicationContext
        // The cache is used only with all-files access and full, not limited, visual access.
        // Otherwise albums are built from the index.
        if (hasAllFilesAccess() && hasAlbumMediaAccess() && !hasLimitedVisualMediaAccess(context)) {
            viewLifecycleOwner.lifecycleScope.launch {
                val cached = withContext(Dispatchers.IO) { loadCachedAlbums(context) }
                // Everything is checked again after the disk read, because permissions or real
                // albums may have changed meanwhile. In that case the cached list is dropped.
                if (!hasAlbumMediaAccess() || hasLimitedVisualMediaAccess(context) || !hasAllFilesAccess() || !viewModel.albums.value.isNullOrEmpty()) return@launch
                if (cached.isNotEmpty()) {
                    // The flag makes onAlbumsChanged ignore empty lists and makes destination taps
                    // check that the folder still exists.
                    destinationAlbumsFromCache = true
                    showAlbumSnapshot(cached)
                } else loadIndexIfNeeded()
            }
            return
        }
        loadIndexIfNeeded()
    }

    private fun requestAlbumMediaAccess() {
        // When the appearance setup is offered instead, no permission request is made and
        // requestedMediaAccess stays false.
        if (app.iso.gk.utils.AppAppearance.offerSetup(requireActivity())) return
        requestedMediaAccess = true
        mediaAccessLauncher.launch(getVisualMediaPermissions())
    }

    private fun loadCachedAlbums(context: Context): List<Album> = AlbumsCache.load(context)

    /** Arguments of the media access screen: the prompt's key, the screen to return to, visual media. */
    private fun mediaAccessArguments(promptKey: String, returnTo: Int, visual: Boolean) =
        bundleOf("promptKey" to promptKey, "returnTo" to returnTo, "visual" to visual)

    /** Media of the shown albums, of the chosen type, for the duplicate search. */
    private fun buildDuplicateItems(albums: List<Album>, mediaItems: List<MediaItemObj>, mediaType: Int): List<MediaItemObj> {
        // A hash set keeps the folder test constant-time per item. Example: albums /a and /b keep
        // only items whose folderPath is exactly /a or /b, and with mediaType 1 only photos among
        // them.
        val folders = albums.mapNotNull { it.folderPath }.toHashSet()
        return mediaItems.filter { it.folderPath in folders && (mediaType == 0 || it.mediaType == mediaType) }
    }

    /**
     * After the system picker, the saved selection is restored as the pending move, then the
     * picked folder becomes its destination. The saved draft is removed either way.
     */
    private suspend fun saveSystemFolderPick(uri: Uri?, context: Context, sessionId: String) {
        // A missing or unreadable draft becomes null. The picked folder is still handled, but no
        // move is started.
        val saved = runCatching { withContext(Dispatchers.IO) { loadSavedSelection(context, sessionId) } }.getOrNull()
        // The draft is cleared before the view check so it never outlives this callback, even if
        // the view is gone.
        withContext(Dispatchers.IO) { SystemMoveDraft.clear(context, sessionId) }
        systemMoveDraft = null
        if (view == null) return
        // The move restarts only when a folder was picked, the selection loaded, and no move is
        // already running, which avoids a second startMove.
        if (uri != null && saved != null && moveMediaViewModel.moveMode.value != true) moveMediaViewModel.startMove(saved.items, saved.copyOnly)
        useSystemFolder(uri)
    }

    /** The picker grid's column stepper; picker columns stay in memory only. */
    private fun onPickerColumnCountChanged(columns: Int) {
        // Using the stepper always leaves the list layout for the grid.
        pickerLayout = LibraryViewType.GRID
        pickerColumns = columns.coerceIn(1, MAX_PICKER_COLUMNS)
        updateSharedGeometry()
    }

    /**
     * Photo and video counts for the header. Outside picking, media of other profiles and of
     * folders shown as music (more audio than photos and videos) is not counted.
     */
    private fun List<MediaItemObj>.headerMediaCounts(includeMusic: Boolean, context: Context): BrowseMediaCounts {
        val roots = GalleryProfiles.scope(context)
        // A folder counts as music when it has strictly more audio than photos and videos.
        // Example: 5 audio and 2 images is music and is excluded; 3 audio and 3 images is counted.
        val musicFolders = if (includeMusic) emptySet() else groupBy { it.folderPath }
            .filterValues { items -> items.count { it.isAudio } > items.count { it.isImage || it.isVideo } }.keys
        // The inclusion predicate admits every item when includeMusic is set, and otherwise only
        // items outside music folders that the profile scope allows. Images and videos are tallied
        // separately.
        return countBrowseMedia(this, {}, { includeMusic || (it.folderPath !in musicFolders && GalleryProfiles.allows(roots, it.folderPath)) }, { it.isImage }, { it.isVideo })
    }

    private fun renderSearchHeader(focus: Boolean = false) {
        headerSearch.query = searchQuery
        headerSearch.show(searchExpanded, focus)
        GridScreenUi.renderSearchChrome(
            binding.layoutHeaderMediaCounts,
            binding.btnSearch,
            searchExpanded,
            alphabetStrip,
        )
        // In every picker context the alphabet strip is rendered again after the shared search
        // chrome.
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
        // The menu button is shown only in a picker context: source mode, move mode, a choice host
        // or the destination sheet.
        binding.btnMenu.isVisible = !(!sourcePickerMode && !moveModeActive && choiceHost == null && parentFragment !is AlbumsDestinationSheet)
        binding.btnSearch.isVisible = true
        // Must be set before installSharedCollection, which reads it for passes, loop key,
        // keyboard tag and column controls.
        pickerGrid = fullAlbumPicker
        installSharedCollection()
        return binding.root
    }

    private fun installSharedCollection() {
        val context = requireContext()
        // SwipeRefreshLayout drives a single target child, so the XML list is removed before the
        // Compose host is added in its place.
        binding.swipeRefresh.removeView(binding.recyclerView)
        SharedHeaderMediaCounts.install(binding.root)

        // The host reads sharedCollection through a lambda, because the collection is created
        // after the host.
        val host = SharedAndroidBrowseHost(context, { sharedCollection })
            .apply { if (pickerGrid) setTag(R.id.keyboardPickerGrid, true) }
        // The adapter must implement AndroidBrowseRows, or this cast throws.
        val rows = adapter as AndroidBrowseRows
        val collection = SharedAndroidBrowseCollection(
            host = host,
            adapter = rows,
            scope = viewLifecycleOwner.lifecycleScope,
            initialPasses = if (pickerGrid) 1 else loopPasses,
            firstIndex = sharedIndex,
            firstOffset = sharedOffset,
            onFirstVisible = {},
            onRowsChanged = { selectionDrawer.refreshPositions(); revealReturnFolder() },
            onWidthChanged = { updateSharedGeometry() },
            folderAt = { "albums" },
            onPinch = { _, step -> pinchSharedAlbums(step) },
            loopKey = if (pickerGrid) null else "AlbumsForwardLoop",
            columns = { adapter.displayColumns },
            virtualSpans = false,
            closeRows = adapter::notifyDataSetChanged,
            interactionEnabled = { startup?.preview != true },
        ).also { sharedCollection = it }
        adapter.attachCollection { collection.scrollTo(it) }
        val collectionView = ComposeView(context).apply {
            tag = "shared.albums.collection"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Box(
                    Modifier.fillMaxSize().nestedScroll(rememberNestedScrollInteropConnection()),
                    contentAlignment = Alignment.TopStart,
                ) { collection.Content() }
            }
        }
        // -1 is MATCH_PARENT, so the Compose view fills the host and the host fills the refresh
        // layout.
        host.addView(collectionView, android.widget.FrameLayout.LayoutParams(-1, -1))
        binding.swipeRefresh.addView(host, ViewGroup.LayoutParams(-1, -1))
        // Fast scroll is offered only when not previewing and when the grid can actually scroll in
        // either direction.
        binding.mediaFastScroll.bindToShared(binding.appBar, { startup?.preview != true && (collection.state.canScrollBackward || collection.state.canScrollForward) }, collection::scrollFraction, collection::scrollToFraction)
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
        // The collection width in pixels is converted to dp. Example: 1080 px at density 2.625
        // gives 411 dp. Before the first layout, the screen width in dp is used instead.
        val widthDp = sharedCollection?.width?.takeIf { it > 0 }?.let { (it / resources.displayMetrics.density).toInt() } ?: resources.configuration.screenWidthDp
        // In a split pane the browse side is capped at 8 columns
        val maximum = if (SplitPaneSettings.browseSide(binding.root, SettingsSortTarget.ALBUMS) != null) 8 else GridColumnTransition.maximum(SettingsSortTarget.ALBUMS, widthDp)
        return GridColumnTransition.displayMaximum(SettingsSortTarget.ALBUMS, requireContext(), maximum)
    }

    /**
     * Walks up the view tree. Inside a viewer browser pane the pane's own width and height decide
     * landscape columns; otherwise multi-window mode or the device orientation decides.
     */
    private fun useLandscapeAlbumColumns(): Boolean {
        val context = requireContext()
        val orientation = WindowLayoutUtil.shouldUseLandscapeColumns(context)
        var host = binding.root.parent as? View
        while (host != null) {
            if (host.id == R.id.viewerBrowserHost || host.id == R.id.viewerLeftBrowserHost)
                return WindowLayoutUtil.useLandscapeColumns(host.width, host.height, orientation)
            host = host.parent as? View
        }
        return if (WindowLayoutUtil.isMultiWindow(context)) WindowLayoutUtil.multiWindowLandscape(context) else orientation
    }
    /**
     * Picker grids use the in-memory layout and column count. The main grid uses the persisted
     * view type and the split-pane column setting, limited to what the current width allows.
     */
    private fun updateSharedGeometry() {
        val collection = sharedCollection ?: return
        if (pickerGrid) {
            adapter.viewTypeOverride = pickerLayout
            return adapter.updateCollectionGeometry(collection.width, pickerColumns)
        }
        adapter.viewTypeOverride = null
        val context = requireContext()
        val type = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, context)
        val columns = SplitPaneSettings.browseColumns(binding.root, SettingsSortTarget.ALBUMS, useLandscapeAlbumColumns())
        adapter.updateCollectionGeometry(collection.width,
            BrowseColumnTransition.visibleColumns(type, columns, maximumAlbumColumns()))
    }
    fun pinchSharedAlbums(step: Int) {
        if (startup?.preview == true) return
        // A null transition, for example at the column limit, leaves the picker unchanged.
        if (pickerGrid) return GridColumnTransition.next(
            pickerLayout ?: LibraryViewType.GRID, pickerColumns, step, MAX_PICKER_COLUMNS
        )?.let { pickerLayout = it.layout; pickerColumns = it.columns; updateSharedGeometry() } ?: Unit
        val context = requireContext()
        val type = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, context)
        val maxColumns = maximumAlbumColumns()
        // The current count is clamped first so a pinch starts from what is visible. Example: 8
        // stored columns with a maximum of 6 step from 6. The result is saved for the current
        // orientation, along with the new layout.
        GridColumnTransition.next(type, adapter.collectionColumns.coerceAtMost(maxColumns), step, maxColumns)?.let { result ->
            SplitPaneSettings.saveBrowseColumns(binding.root, SettingsSortTarget.ALBUMS,
                useLandscapeAlbumColumns(), result.columns)
            SettingsSharedPrefs.setLibraryViewType(SettingsSortTarget.ALBUMS, result.layout, context)
            updateSharedGeometry()
        }
    }
    fun updateSharedTitle() {
        val collection = sharedCollection ?: return
        // In PATH layout the title follows the section heading of the first visible row. At the
        // very top, with the app bar fully expanded, the overview title is shown instead.
        val header = if (!pickerGrid && SettingsSharedPrefs
                .getLibraryViewType(SettingsSortTarget.ALBUMS, requireContext()) == LibraryViewType.PATH) {
            if (!collection.state.canScrollBackward && binding.appBar.top >= 0) null
            else adapter.pathHeadingAt(collection.firstSource() ?: adapter.itemCount - 1)
        } else null
        // Example: heading "DCIM" with count 1234 gives "DCIM 1,234" in an English locale. A
        // heading without a count gives just the name.
        val title = header?.let { it.name + (it.count?.let { " " + formatCount(it) }.orEmpty()) }
            ?: overviewTitle ?: getString(R.string.albums)
        // The title is only assigned when it differs, because this runs on every app-bar offset
        // change.
        if (!TextUtils.equals(binding.collapsingToolbar.title, title)) binding.collapsingToolbar.title = title
    }
    private fun revealReturnFolder() {
        val key = pendingReturnFolder ?: return
        val frame = binding.root
        // Posting waits until pending layout has run, so the adapter position reflects the current
        // rows.
        frame.post {
            // Skip if the view was recreated or another folder was requested meanwhile
            if (view == null || binding.root !== frame || pendingReturnFolder != key) return@post
            val position = adapter.getAdapterPositionForAlbumKey(key)
            if (position == -1) return@post
            pendingReturnFolder = null
            // The negative offset places the album about a third down the viewport. Example: a 900
            // px viewport gives an offset of -300.
            sharedCollection?.let { collection ->
                collection.scrollTo(position, -collection.state.layoutInfo.viewportSize.height / 3)
            }
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The albums state is collected only outside pickers. repeatOnLifecycle stops collecting
        // while the view is stopped and resumes on restart.
        if (!fullAlbumPicker) viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.albumsState.collect { localAlbums ->
                val localCatalog = !localAlbums.isInitialized && !localAlbums.isIndexing
                startup?.submit(localAlbums.albums, loading = !localCatalog)
                // Empty lists that arrive during loading are ignored, so snapshot rows are not
                // replaced by a blank grid.
                if (localAlbums.albums.isEmpty() && !localCatalog) return@collect
                if (pickerGrid) adapter.collectionInteractive = false
                localPage = localAlbums.albums
                // Re-merges cloud rows that were fetched earlier, so local updates do not drop
                // them.
                viewModel.remoteAlbums.value?.let { sharedAlbums = it; renderCloudAlbums() }
                updateEmptyState()
                revealReturnFolder()
            } }
        }
        // Each mode caches its first screen under its own key. The destination picker falls back
        // to the main albums snapshot.
        val snapshotScope = when {
            choiceHost != null -> "profile-album-picker-visual"
            sourcePickerMode -> "source-album-picker-visual"
            pickerGrid -> "destination-album-picker-visual"
            else -> "albums-visual"
        }
        // Reset for the new view. It gates the immediate bootstrap below and the access refresh in
        // onResume.
        albumBootstrapRead = false
        startup = FirstScreenSnapshot(
            this, snapshotScope, { adapter.albumCount > 0 },
            {
            adapter.collectionInteractive = startup?.preview != true
            displayedAlbumCount = it.size
            // In preview the title count comes from the snapshot, because the real catalog has not
            // reported yet.
            if (startup?.preview == true) {
                albumCount = it.size
                updateAlbumsTitle()
            }
            localPage = it
            renderCloudAlbums()
            updateEmptyState()
            revealReturnFolder()
            }, true,
            fallbackScope = if (pickerGrid) "albums-visual" else null) {
            albumBootstrapRead = true
            updateSharedGeometry()
        }
        binding.appBar.addOnOffsetChangedListener(sharedTitleOffset)
        LibraryDebugLog.mark(requireContext(), "albums.fragment.view_created")
        // The sort callback renders the cloud merge again and re-applies the album sort, so
        // priority changes show at once.
        priorityHeader = PriorityHeader(viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, "albums", true,
            ::openSearchDuplicates, !fullAlbumPicker, !fullAlbumPicker) { renderAndSortAlbums(this) }
        priorityHeader?.showCloudAccess(hasCloudAccess())
        // Each paired device's shared folders join the albums; a device that cannot be reached adds none.
        if (!fullAlbumPicker) viewLifecycleOwner.lifecycleScope.launch {
            val albums = streamPeers(requireContext()).flatMap { (peer, device) ->
                try { cloudAlbums(peer, device, RemoteFolderBrowser(this@AlbumsFragment, peer)::page) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
            }
            // Published to the view model so later albumsState emissions re-merge these rows
            // without fetching again.
            viewModel.remoteAlbums.value = albums
            sharedAlbums = albums
            renderCloudAlbums()
        }
        // Created before alphabetStrip, installSearchBack and onViewStateRestored, all of which
        // use it.
        headerSearch = SharedHeaderSearch(binding.headerSearchView, binding.appBar) { query ->
            applySearchQuery(this, query)
        }
        setObservers()
        setUpTracker()
        val selectorMode = pickerGrid
        // The return-folder key comes through the saved state of the albums back-stack entry, so
        // this observer exists only outside pickers.
        if (!selectorMode) NavHostFragment.findNavController(this).getBackStackEntry(R.id.albumsFragment).savedStateHandle
            .getLiveData<String>("albums.returnFolder").observe(viewLifecycleOwner) { key ->
                pendingReturnFolder = key
                revealReturnFolder()
            }
        val portraitPicker = resources.configuration.orientation ==
                Configuration.ORIENTATION_PORTRAIT && selectorMode
        alphabetStrip = AlphabetSearchStrip(binding.appBar, headerSearch, alphabet, portraitPicker,
            if (selectorMode) null else "albums", headerSearch::hideKeyboard) { submitFilteredAlbums() }
        setListeners()
        // The fallback block finishes the activity only outside picker grids.
        installSearchBack(headerSearch) { if (!pickerGrid) activity?.finish() }
        setSortingListener()
        if (hasAlbumMediaAccess()) {
            // When the snapshot already marked the bootstrap as read, the index loads now.
            // Otherwise loading waits two frames, and the transfer picker always waits so it can
            // try the cache.
            if (albumBootstrapRead && !transferAlbumPicker) bootstrapAlbumIndex() else postBootstrap(view, this)
        } else if (!selectorMode && !requestedMediaAccess) requestAlbumMediaAccess()
        // Retrying loads at once when access exists; otherwise it opens the media access screen,
        // which returns to this fragment.
        emptyState.onRetry = {
            if (hasAlbumMediaAccess()) bootstrapAlbumIndex() else findNavController().navigate(
                R.id.mediaAccessFragment,
                mediaAccessArguments("albums_permission_prompted", R.id.albumsFragment, true),
            )
        }
    }

    /**
     * Loads the albums two animation frames after the view is shown, unless the
     * view has been replaced in the meantime.
     */
    private fun postBootstrap(root: View, fragment: AlbumsFragment) {
        root.postOnAnimation {
            root.postOnAnimation {
                if (fragment.view !== root) return@postOnAnimation
                fragment.albumBootstrapRead = true
                // The transfer picker may show cached albums, while the other modes load the full
                // media index.
                if (fragment.transferAlbumPicker) fragment.loadDestinationAlbums()
                else if (fragment.hasAlbumMediaAccess()) fragment.viewModel.loadMediaItems()
            }
        }
    }

    /**
     * Both steps are needed: cloud rows are sorted here and local rows by the view model's sort.
     */
    private fun renderAndSortAlbums(fragment: AlbumsFragment) {
        fragment.renderCloudAlbums()
        fragment.viewModel.applyAlbumSort(
            SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, fragment.requireContext())
        )
    }

    private fun requestAccessIfMissing(fragment: AlbumsFragment) {
        if (!fragment.hasAlbumMediaAccess()) {
            fragment.requestAlbumMediaAccess()
        }
    }


    fun buildSelectionActions(): List<SelectionOffCanvas.Action> {
        // Pin and favourite entries appear if any selected key has them. Viewing is offered only
        // for exactly one selected album whose folder is eligible.
        val keys = selection.keys
        return AlbumSelectionActions.menu(
            hasPins = keys.any { it in SettingsSharedPrefs.getPinnedAlbumKeys(requireContext()) },
            hasFavorites = keys.any { it in AlbumFavorites.keys(requireContext()) },
            includeShare = true,
            viewable = selectedAlbums().singleOrNull()?.folderPath
                ?.let(AndroidFolderViewing::eligible) == true
        )
    }

    /**
     * Only albums in the adapter's current list count, so selected keys hidden by a filter are
     * ignored.
     */
    fun selectedAlbums(): List<Album> =
        adapter.albums.filter { MediaSortUtil.getAlbumKey(it) in selection.keys }

    /**
     * Collects media from the outermost selected albums, opens the destination sheet and starts
     * the move or copy.
     */
    private fun transferSelectedAlbums(copy: Boolean) {
        val selected = selectedAlbums()
        // Drop albums that lie inside another selected album.
        val roots = selected.filterNot { album ->
            album.folderPath?.let { path -> selected.any { it != album && path.startsWith(it.folderPath.orEmpty().trimEnd('/') + '/') } } == true
        }
        // completeAlbumForRename yields null for albums whose media is not fully loaded. Any such
        // album stops the whole transfer.
        val album = roots.mapNotNull(viewModel::completeAlbumForRename)
        if (album.size != roots.size) return requireContext().showMessage("Wait for Library to finish loading")
        val items = album.flatMap { it.mediaItems }.distinctBy { it.id }
        if (items.isEmpty()) return requireContext().showMessage("The selected albums have no media to transfer")
        selection.clear()
        moveMediaViewModel.moveOrigin = MoveOrigin.Library
        // The sheet is added synchronously before startMove, so when move mode turns on
        // hasOtherDestinationSheet finds it and this tab ignores the change.
        AlbumsDestinationSheet().showNow(requireActivity().supportFragmentManager, "albums_destination_sheet")
        moveMediaViewModel.startMove(items, copy)
    }

    /**
     * True when a create-album dialog for a move is open, or when this fragment is not the sheet's
     * own and the destination sheet is showing. In either case move events belong to the other
     * fragment.
     */
    private fun hasOtherDestinationSheet(): Boolean {
        val fm = requireActivity().supportFragmentManager
        if (fm.findFragmentByTag("create_move_album") != null) return true
        if (parentFragment is AlbumsDestinationSheet || fm.findFragmentByTag("albums_destination_sheet") == null) return false
        return true
    }

    fun onSelectionAction(id: Int) {
        // Pin and favourite style actions are handled asynchronously there. When it returns true,
        // the callback later clears the selection and re-sorts, provided the view still exists.
        if (AlbumSelectionActions.metadataAsync(
            requireContext(),
            id,
            selection.keys
        ) {
            if (view != null && isAdded) {
                selection.clear()
                adapter.refreshBadges()
                // Pins and favourites take their places in the album order at once.
                renderAndSortAlbums(this)
            }
        }) return

        when (id) {
            R.id.actionDelete -> {
                // Collect all media items from all selected albums
                val selectedAlbums = selectedAlbums()
                val roots = selectedAlbums.filter { album ->
                    // Skip albums nested inside another selected album
                    selectedAlbums.none { other ->
                        other != album && album.folderPath?.startsWith(other.folderPath.orEmpty().trimEnd('/') + "/") == true
                    }
                }
                // The media of nested albums is already inside their parent, so only roots are
                // completed and their items merged.
                val allAlbums = roots.mapNotNull(viewModel::completeAlbumForRename)
                if (allAlbums.size != roots.size) {
                    requireContext().showMessage("Wait for Library to finish loading")
                    return
                }
                val allMedia = allAlbums
                    .flatMap { it.mediaItems }
                    .distinctBy { it.id }
                // Deletion goes through a confirmation, but the selection is cleared right away.
                RecycleSelectionController.confirm(this, allMedia, allAlbums)
                selection.clear()
            }
            R.id.actionExclude, R.id.actionHide -> {
                val chosen = selectedAlbums()
                // Unlike delete and move, every selected album is used here without dropping
                // nested ones; duplicate items are removed by id.
                val selectedAlbums = chosen.mapNotNull(viewModel::completeAlbumForRename)
                if (selectedAlbums.size != chosen.size) {
                    requireContext().showMessage("Wait for albums to finish loading")
                    return
                }
                val allMedia = selectedAlbums
                    .flatMap { it.mediaItems }
                    .distinctBy { it.id }
                // An empty result ends quietly, with the selection left as it was.
                if (allMedia.isEmpty()) return
                SelectionActions.conceal(
                    requireContext(),
                    allMedia,
                    id == R.id.actionHide
                )
                selection.clear()
                // The concealed items are removed from the in-memory index so their albums update
                // without a rescan.
                viewModel.removeMediaItems(allMedia)
            }
            R.id.actionSetAlbumCover -> {
                AlbumSelectionActions.cover(this, selectedAlbums())
            }
            R.id.btnDetails -> {
                AlbumSelectionActions.details(this, selectedAlbums())
            }
            R.id.btnFindDuplicates -> {
                val selectedAlbums = selectedAlbums()
                val roots = selectedAlbums.filter { album ->
                    selectedAlbums.none { other ->
                        other != album && album.folderPath?.startsWith(other.folderPath.orEmpty().trimEnd('/') + "/") == true
                    }
                }
                val allAlbums = roots.mapNotNull(viewModel::completeAlbumForRename)
                // An empty list is treated the same as incomplete loading.
                if (allAlbums.isEmpty() || allAlbums.size != roots.size) {
                    requireContext().showMessage("Wait for Library to finish loading")
                    return
                }
                // The selection is cleared only when the duplicate search actually opened.
                if (AlbumSelectionActions.duplicates(this, allAlbums)) {
                    selection.clear()
                }
            }
            R.id.actionShareForViewing -> {
                selectedAlbums().singleOrNull()?.folderPath?.let { path ->
                    AndroidFolderViewing.manage(requireContext(), path)
                }
            }
            R.id.btnCopy -> transferSelectedAlbums(copy = true)
            R.id.actionMove -> transferSelectedAlbums(copy = false)
            R.id.actionRename -> {
                val albums = selectedAlbums()
                // The albums are captured before the selection is cleared.
                selection.clear()
                SelectionActions.renameAlbums(this, albums) { }
            }
            R.id.actionSelectAll -> selectAllAlbums()
            R.id.actionShare -> {
                val chosen = selectedAlbums()
                val completeAlbumObjects = chosen.mapNotNull(viewModel::completeAlbumForRename)
                if (completeAlbumObjects.size != chosen.size) {
                    requireContext().showMessage("Wait for Library to finish loading")
                    return
                }
                val allMedia = completeAlbumObjects
                    .flatMap { it.mediaItems }
                    .distinctBy { it.uri }
                if (allMedia.isEmpty()) {
                    requireContext().showMessage("The selected albums are empty")
                    return
                }
                val activity = requireActivity()
                // The album folder paths travel as an extra alongside the media.
                val intent = MediaSharing.intent(requireContext(), allMedia).putStringArrayListExtra(
                    "quick.albumPaths",
                    ArrayList(QuickSend.albumPaths(allMedia, completeAlbumObjects.mapNotNull(Album::folderPath)))
                )
                activity.startActivity(MediaSharing.quickShareIntent(requireContext(), intent))
                selection.clear()
            }
        }
    }

    private fun showCreateAlbumDialog() {
        // In move mode the move-specific dialog opens once, guarded by its tag, and the
        // destination picker closes behind it.
        if (moveMediaViewModel.moveMode.value == true) {
            val fragmentManager = requireActivity().supportFragmentManager
            if (fragmentManager.findFragmentByTag("create_move_album") == null) {
                CreateMoveAlbumDialog().show(fragmentManager, "create_move_album")
                closeDestinationPicker()
            }
            return
        }

        val builder = MaterialAlertDialogBuilder(requireContext())
        val input = AlbumNameInput(builder.context)
        val dialog = builder
            .setTitle(R.string.create_album)
            .setMessage(R.string.create_album_location_hint)
            .setView(input.view)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.choose_location, null)
            .create()
        // The positive button listener is replaced after showing, so an invalid name leaves the
        // dialog open instead of dismissing it.
        dialog.setOnShowListener {
            input.focusOnShow(dialog.window)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = input.validatedName() ?: return@setOnClickListener
                // The name is parked in the view model because the folder picker result arrives in
                // a separate callback, where create reads it back.
                createAlbumViewModel.pendingName = name
                dialog.dismiss()
                // The tree picker is hinted to start at Pictures on primary storage.
                createAlbumFolderPicker.launch(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures"))
            }
        }
        dialog.show()
    }

    private fun setUpTracker() {
        // In choice-host mode onChanged is left to the host, which owns the selection.
        adapter.selection = selection
        if (choiceHost != null) {
            // Album picker mode: always show the selection checkboxes.
            adapter.alwaysShowSelection = true
            return
        }
        selection.onChanged = {
            selectionDrawer.update(selection.size())
            adapter.refreshSelectionControls()
        }
    }

    private fun setListeners() {
        updateFolderPickerButton()
        binding.btnCreateAlbum.setOnClickListener(::onCreateAlbumClick)
        binding.btnSystemFolderPicker.setOnClickListener(::onSystemFolderPickerClick)
        binding.btnMenu.setOnClickListener(::onMenuClick)
        binding.btnSearch.setOnClickListener(::onSearchClick)
        binding.swipeRefresh.setOnChildScrollUpCallback(::onSwipeChildScrollUp)
        binding.swipeRefresh.setOnRefreshListener(::onSwipeRefresh)
        // The Library shortcut is shown only on the plain albums screen.
        binding.btnHeaderLibrary.isVisible =
            !sourcePickerMode && !moveModeActive && choiceHost == null &&
            parentFragment !is AlbumsDestinationSheet
        binding.btnHeaderLibrary.setOnClickListener(::onHeaderLibraryClick)
        // This screen never shows a music count.
        binding.layoutHeaderMusic.isGone = true
        binding.layoutHeaderPhotos.setOnClickListener(::onHeaderPhotosClick)
        binding.layoutHeaderVideos.setOnClickListener(::onHeaderVideosClick)

        // Wire adapter callbacks
        adapter.onAlbumClick = ::onAlbumClick
    }

    private fun toggleHeaderSearch() {
        // Collapsing empties the field; keyboard focus is requested only when expanding.
        searchExpanded = !searchExpanded
        if (!searchExpanded) headerSearch.query = ""
        renderSearchHeader(searchExpanded)
    }

    private fun selectAllAlbums() {
        selection.selectAll(adapter.albums.map(MediaSortUtil::getAlbumKey))
    }

    @Suppress("UNUSED_PARAMETER") private fun onCreateAlbumClick(view: View) { showCreateAlbumDialog() }
    @Suppress("UNUSED_PARAMETER") private fun onSystemFolderPickerClick(view: View) { launchSystemFolderPicker() }
    @Suppress("UNUSED_PARAMETER") private fun onMenuClick(view: View) {
        LibraryDebugLog.mark(requireContext(), "albums.menu.press")
        activity?.let {
            SettingsOffCanvas.newInstance(SettingsSortTarget.ALBUMS).show(it.supportFragmentManager, "settings")
        }
    }
    @Suppress("UNUSED_PARAMETER") private fun onSearchClick(view: View) { toggleHeaderSearch() }
    // Pull-to-refresh only triggers once the grid is scrolled to the top
    @Suppress("UNUSED_PARAMETER") private fun onSwipeChildScrollUp(parent: SwipeRefreshLayout, child: View?) = sharedCollection?.state?.canScrollBackward == true
    private fun onSwipeRefresh() {
        // Keeps the spinner visible until onAlbumsLoadingChanged sees loading finish.
        manuallyRefreshing = true
        LibraryDebugLog.mark(requireContext(), "albums.refresh.gesture")
        viewModel.refreshMediaItems()
    }
    private fun onHeaderLibraryClick(view: View) { view.findNavController().navigate(R.id.libraryFragment) }
    @Suppress("UNUSED_PARAMETER") private fun onHeaderPhotosClick(view: View) { toggleAlbumMediaType(1) }
    @Suppress("UNUSED_PARAMETER") private fun onHeaderVideosClick(view: View) { toggleAlbumMediaType(3) }
    /**
     * Cloud rows open the remote browser and choice hosts take the album. Otherwise source mode
     * returns the path, move mode picks the destination, and the plain screen opens album details.
     */
    private fun onAlbumClick(album: Album, view: View) {
        // Cloud albums are opened in the remote folder browser
        if (album.folderPath?.startsWith("jg-cloud/") == true) {
            sharedAlbums.firstOrNull { it.key == album.folderPath }
                ?.let { RemoteFolderBrowser(this@AlbumsFragment, it.peer).show(it.root) }
            return
        }
        choiceHost?.let {
            it.chooseAlbum(album)
            return
        }
        // Opening an album with a live selection outside source and move flows keeps that
        // selection through onDestroyView.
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
                if (destinationAlbumsFromCache) {
                    // Cached destinations may be stale, so the folder must still exist as a
                    // directory before a move starts.
                    if (album.folderPath?.let { File(it).isDirectory } != true)
                        requireContext().showMessage("That folder is unavailable. Choose another folder.")
                    else startMoveToAlbum(album)
                } else startMoveToAlbum(album)
            }
            parentFragment is AlbumsDestinationSheet ->
                requireContext().showMessage("Your selection is unavailable. Go back and select the files again.")
            else -> {
                // Albums without a folder path are keyed by name.
                val albumKey = album.folderPath ?: album.name
                val bundle = Bundle().apply {
                    putString("albumNameKey", album.name)
                    putString("albumFolderKey", albumKey)
                }
                view.findNavController().navigate(R.id.action_albumsFragment_to_albumInfoFragment, bundle)
            }
        }
    }

    private fun setSortingListener() {
        // Listeners are bound to the view lifecycle and re-registered for each new view. The sort
        // is re-applied only for album sort changes.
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
        // Lost or limited access stops any running search and invalidates the snapshot, so rows it
        // can no longer show are not kept.
        if (!hasVisualMediaAccess(context) || limited) {
            searchHelper.cancel()
            startup?.invalidateAccess()
        }
        if (!limited && hasVisualMediaAccess(context)) {
            // With full access, access is refreshed only after the bootstrap has run and outside
            // the transfer picker.
            if (albumBootstrapRead && !transferAlbumPicker) viewModel.refreshVisualMediaAccess()
        } else {
            if (transferAlbumPicker) {
                destinationAlbumsFromCache = false
                // The transfer picker clears its grid and cache flag when access is limited or
                // missing.
                showAlbumSnapshot(emptyList())
            }
            viewModel.refreshVisualMediaAccess(limited)
        }
        binding.btnMediaAccess.isVisible = hasLimitedVisualMediaAccess(requireContext())
        binding.btnMediaAccess.setOnClickListener { requestAlbumMediaAccess() }
        adapter.refreshBadges()
        browsingSelectedAlbum = false
        // Invoking onChanged again syncs the selection drawer and adapter controls after
        // returning.
        selection.onChanged?.invoke()
    }

    override fun onDestroyView() {
        priorityHeader = null
        sharedAlbums = emptyList()
        binding.appBar.removeOnOffsetChangedListener(sharedTitleOffset)
        sharedCollection?.let {
            // Scroll position and passes are copied out before close so the next view restores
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
        // Choice-host selections belong to the host and are left alone.
        if (choiceHost == null) {
            selection.onChanged = null
            selectionDrawer.dismiss()
            if (!browsingSelectedAlbum) selection.clear()
        }
        super.onDestroyView()
    }

    private fun setObservers() {
        createAlbumViewModel.busy.observe(viewLifecycleOwner) { binding.btnCreateAlbum.isEnabled = !it }
        // Each creation result is handled once. A failure shows a dialog. A success reports, moves
        // the pending selection into the new folder in move mode, clears the search and refreshes
        // metadata.
        createAlbumViewModel.result.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { result ->
                result.exceptionOrNull()?.let { MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.create_album).setMessage(it.message ?: getString(R.string.create_album_failed)).setPositiveButton(android.R.string.ok, null).show(); return@observe }
                val name = result.getOrThrow()
                DuplicateScanCompletion.success(getString(R.string.album_created, name))
                if (moveModeActive) createAlbumViewModel.createdPath?.let { startMoveToAlbum(Album(name, 0L, emptyList(), it)) }
                headerSearch.query = ""
                viewModel.refreshAlbumMetadata()
            }
        }
        binding.btnCancelMove.setOnClickListener(::onCancelMoveClick)

        moveMediaViewModel.moveMode.observe(viewLifecycleOwner, ::onMoveModeChanged)
        moveMediaViewModel.moveEvent.observe(viewLifecycleOwner, ::onMoveEvent)

        // The transfer picker loads albums through loadDestinationAlbums instead of the media
        // index.
        if (!transferAlbumPicker) viewModel.mediaItems.observe(viewLifecycleOwner, ::onMediaItemsChanged)
        viewModel.albums.observe(viewLifecycleOwner, ::onAlbumsChanged)

        viewModel.isLoadingMediaItemsMLD().observe(viewLifecycleOwner, ::onLoadingFlagChanged)
        viewModel.isLoadingAlbumsMLD().observe(viewLifecycleOwner, ::onAlbumsLoadingChanged)
    }

    private fun showAlbumSnapshot(albums: List<Album>) {
        val profileRoots = GalleryProfiles.scope(requireContext())
        // Pickers list every folder. The main screen hides albums that AlbumsAudioVisibility
        // rejects and those outside the profile scope.
        allAlbums = if (fullAlbumPicker) {
            albums
        } else {
            albums.filter { AlbumsAudioVisibility.show(it) && GalleryProfiles.allows(profileRoots, it.folderPath) }
        }
        albumCount = allAlbums.size

        if (transferAlbumPicker) {
            binding.layoutHeaderMusic.visibility = View.GONE
            // In the transfer picker the header totals are summed over all given albums, before
            // any filtering.
            setHeaderMediaCount(binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount, albums.sumOf { it.photoCount })
            setHeaderMediaCount(binding.layoutHeaderVideos, binding.txtHeaderVideoCount, albums.sumOf { it.videoCount })
        }
        updateAlbumsTitle()

        submitFilteredAlbums()
    }

    private fun toggleAlbumMediaType(type: Int) {
        // Tapping the active type clears it. Example: with 1 active, tapping photos gives 0, and
        // tapping videos gives 3.
        albumMediaType = if (albumMediaType == type) 0 else type
        submitFilteredAlbums()
    }

    private fun openSearchDuplicates() {
        // With a selection, the duplicate search is limited to the selected albums.
        if (selection.hasSelection()) {
            onSelectionAction(R.id.btnFindDuplicates)
            return
        }

        if (duplicateScopeJob?.isActive == true) return

        val albums = duplicateScopeAlbums
        val mediaItems = viewModel.mediaItems.value
        val scopeTitle = getString(R.string.albums)
        // The filter state is captured now so the scope matches what the user saw when tapping.
        val scopeQuery = searchQuery
        val scopeLetter = alphabet.selected
        val scopeUserSearched = hasSearchFilter
        val scopeMediaType = albumMediaType

        // Without a finished search result or media index, the scope opens with no prepared items.
        if (albums == null || mediaItems == null) {
            duplicateScope.open(this, scopeTitle, scopeQuery, scopeLetter, scopeUserSearched)
            return
        }

        duplicateScopeJob = viewLifecycleOwner.lifecycleScope.launch {
            val items = withContext(Dispatchers.Default) {
                buildDuplicateItems(albums, mediaItems, scopeMediaType)
            }
            // The build is abandoned if the user has left the screen meanwhile.
            if (!viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            // The media list changed while the items were built, so they are not published.
            if (viewModel.mediaItems.value !== mediaItems) {
                duplicateScope.open(this@AlbumsFragment, scopeTitle, scopeQuery, scopeLetter, scopeUserSearched)
                return@launch
            }
            // The items are published only for the duration of open; the finally block invalidates
            // them even if open throws.
            duplicateScope.publishDistinct(items)
            try {
                duplicateScope.open(this@AlbumsFragment, scopeTitle, scopeQuery, scopeLetter, scopeUserSearched)
            } finally {
                duplicateScope.invalidate()
            }
        }
    }

    private fun submitFilteredAlbums() {
        // Any running duplicate build uses rows that are about to change, so it is cancelled.
        duplicateScopeJob?.cancel()
        duplicateScopeAlbums = null
        AlbumMediaFilterButtons.renderButtons(
            binding.layoutHeaderPhotos,
            binding.layoutHeaderVideos,
            albumMediaType
        )
        val selectedMediaType = albumMediaType
        val selectedLetter = alphabet.selected
        // The predicate is built only when a media type or letter is active. A null predicate
        // leaves only the text query.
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
        // Results arrive asynchronously. Each result updates the count, title and snapshot, and is
        // kept for the duplicate search.
        searchHelper.search(
            items        = allAlbums,
            query = searchQuery,
            predicate    = extraFilter,
            onResult = { result ->
                if (view == null) return@search
                duplicateScopeAlbums = result
                displayedAlbumCount = result.size
                updateAlbumsTitle()
                if (startup?.submit(
                    result,
                        loading =
                            !viewModel.visualCatalogReady() ||
                                viewModel.isLoadingAlbumsMLD.value != false ||
                                viewModel.isLoadingMediaItemsMLD.value == true,
                    cacheable = !hasSearchFilter && albumMediaType == 0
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
        // Outside the move-picker activity the picker simply closes; as its own activity it
        // finishes with RESULT_CANCELED.
        moveMediaViewModel.cancelMove()
        if (!sourcePickerMode && !requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
            closeDestinationPicker()
            return
        }
        requireActivity().setResult(AppCompatActivity.RESULT_CANCELED)
        requireActivity().finish()
    }

    private fun onMoveModeChanged(moveMode: Boolean) {
        if (choiceHost != null || hasOtherDestinationSheet()) return
        moveModeActive = moveMode
        updateFolderPickerButton()
        binding.btnCancelMove.visibility = if (moveMode || fullAlbumPicker) View.VISIBLE else View.GONE
        // Entering move mode clears the media-type filter and scrolls to the top so every
        // destination is reachable.
        if (moveMode) {
            albumMediaType = 0
            renderSearchHeader()
            submitFilteredAlbums()
            sharedCollection?.resetToTop()
        }
        updateAlbumsTitle()
    }

    private fun onMoveEvent(event: SingleEvent<MoveMediaEvent>) {
        if (choiceHost != null || hasOtherDestinationSheet()) return
        // getContentIfNotHandled returns null for an event another observer already took, which
        // falls into the last branch.
        when (val moveEvent = event.getContentIfNotHandled()) {
            is MoveMediaEvent.Queued -> {
                requireContext().showMessage(
                    "${if (moveMediaViewModel.copyOnly) "Copy" else "Move"} queued • ${moveEvent.batches} batches remaining"
                )
                // The move-picker activity returns the queued request id and copy flag to its
                // caller instead of just closing.
                if (requireActivity().intent.getBooleanExtra(
                        "app.iso.gk.MOVE_PICKER",
                        false
                    )
                ) {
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
        // While cached destinations are shown, an empty list is ignored. Any non-empty list
        // replaces the cache.
        if (albums.isNotEmpty() || !destinationAlbumsFromCache) {
            destinationAlbumsFromCache = false
            showAlbumSnapshot(albums)
        }
    }

    private fun onAlbumsLoadingChanged(isLoading: Boolean?) {
        if (isLoading == false) manuallyRefreshing = false
        updateEmptyState()
    }

    private fun onLoadingFlagChanged(it: Boolean?) = updateEmptyState()

    private fun updateEmptyState() {
        // Unknown loading flags count as not loading. The empty view shows only when neither load
        // is running and no rows are displayed.
        val showEmpty = viewModel.isLoadingMediaItemsMLD.value != true &&
            viewModel.isLoadingAlbumsMLD.value != true &&
            displayedAlbumCount == 0
        val showLoading = viewModel.isLoadingMediaItemsMLD.value == true ||
            viewModel.isLoadingAlbumsMLD.value == true
        binding.layoutNoData.root.visibility = if (showEmpty) View.VISIBLE else View.GONE
        // The spinner shows for manual refreshes and for loading, as decided by
        // showPullRefreshIndicator.
        binding.swipeRefresh.isRefreshing = showPullRefreshIndicator(manuallyRefreshing, showLoading)
    }

    private fun updateFolderPickerButton() {
        // The system folder button is offered only in source mode, move mode or for a choice host.
        val pickerVisible = sourcePickerMode || moveModeActive || choiceHost != null
        if (pickerGrid) {
            // In picker grids the cancel button also carries the column stepper.
            binding.btnCancelMove.showPickerColumnControls { columnCount ->
                onPickerColumnCountChanged(columnCount)
            }
        }
        val button = binding.btnSystemFolderPicker
        button.visibility = if (pickerVisible) View.VISIBLE else View.GONE
        binding.btnCreateAlbum.visibility = View.VISIBLE
    }

    private fun sharedTitleOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        updateSharedTitle()
    }

    /**
     * Before a collection exists the title goes straight to the toolbar; afterwards
     * updateSharedTitle decides between it and a path heading.
     */
    private fun setOverviewTitle(title: CharSequence) {
        overviewTitle = title
        if (sharedCollection != null) {
            updateSharedTitle()
        } else {
            binding.collapsingToolbar.title = title
        }
    }

    private fun updateAlbumsTitle() {
        // Title priority: search results, then choice host, then source picker, then move mode,
        // then the plain album count.
        if (hasSearchFilter) {
            val resultsCount = getString(
                R.string.search_results_count,
                formatCount(displayedAlbumCount),
            )
            setOverviewTitle(resultsCount)
            return
        }
        if (choiceHost != null) {
            setOverviewTitle("Choose albums · ${formatCount(albumCount)}")
            return
        }
        if (sourcePickerMode) {
            val baseTitle = when {
                requireActivity() is DuplicateFolderPickerActivity -> "Select folder"
                requireActivity().intent.getBooleanExtra("app.iso.gk.DESTINATION_PICKER", false) ->
                    "Choose destination folder"

                else -> "Choose source folder"
            }
            setOverviewTitle(baseTitle)
            return
        }
        val titleRes = if (moveModeActive) {
            if (moveMediaViewModel.copyOnly) R.string.copy_to_album else R.string.move_to_album
        } else {
            R.string.albums
        }
        val title = if (moveModeActive) {
            if (moveMediaViewModel.copyOnly) {
                "Copy ${moveMediaViewModel.selectedItemCount} selected items to album"
            } else {
                getString(R.string.move_selected_count, moveMediaViewModel.selectedItemCount)
            }
        } else {
            "${getString(titleRes)} ${formatCount(if (albumMediaType == 0) albumCount else displayedAlbumCount)}"
        }
        setOverviewTitle(title)
    }

    private fun formatCount(count: Int): String {
        // Grouped in the default locale, for example 12345 becomes "12,345" in English.
        return NumberFormat.getIntegerInstance().format(count)
    }


    private fun updateHeaderMediaCounts(albumsList: List<MediaItemObj>) {
        val appContext = requireContext().applicationContext
        // Pickers count all media, including music folders and other profiles.
        val unscoped = sourcePickerMode || moveModeActive || choiceHost != null ||
            parentFragment is AlbumsDestinationSheet
        // Only the newest count job may write the header.
        headerCountsJob?.cancel()
        headerCountsJob = viewLifecycleOwner.lifecycleScope.launch {
            val counts = withContext(Dispatchers.Default) {
                albumsList.headerMediaCounts(
                    includeMusic = unscoped,
                    context = appContext,
                )
            }
            binding.layoutHeaderMusic.visibility = View.GONE
            setHeaderMediaCount(binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount,
                counts.photos,
            )
            setHeaderMediaCount(binding.layoutHeaderVideos, binding.txtHeaderVideoCount,
                counts.videos,
            )
        }
    }

    private fun startMoveToAlbum(albumObj: Album) {
        LibraryDebugLog.mark(
            requireContext(),
            "move.destination.press",
            "album=${albumObj.name} path=${albumObj.folderPath} count=${albumObj.mediaCount}",
        )
        moveMediaViewModel.moveToAlbum(albumObj)
    }

    private fun navigateToMoveOrigin() {
        // The move-picker activity returns the completed ids to its caller; otherwise the picker
        // closes.
        if (requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)) {
            requireActivity().setResult(
                Activity.RESULT_OK,
                Intent().putExtra("app.iso.gk.MOVED_IDS", moveMediaViewModel.completedMoveIds.toLongArray()),
            )
            requireActivity().finish()
            return
        }
        closeDestinationPicker()
    }

    private fun closeDestinationPicker() {
        // Inside the destination sheet the sheet is dismissed; on its own screen the fragment pops
        // itself off the back stack.
        val sheet = parentFragment as? AlbumsDestinationSheet
        if (sheet != null) {
            sheet.dismiss()
            return
        }
        binding.root.findNavController().popBackStack()
    }
}
