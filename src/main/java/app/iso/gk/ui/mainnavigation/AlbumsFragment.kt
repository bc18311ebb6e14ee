package app.iso.gk.ui.mainnavigation

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.accessibility.AccessibilityEvent
import androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.sync.CloudAlbum
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.AlbumChoiceHost
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.StorageTreePath
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.CreateAlbumViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumsFragment : Fragment() {
    private var priorityHeader: PriorityHeader? = null
    private var startup: FirstScreenSnapshot<Album>? = null
    private var albumBootstrapRead = false
    private var headerCountsJob: Job? = null
    private var displayedAlbumCount = 0
    private var albumCount: Int = 0
    private var albumMediaType: Int = 0
    private var alphabetStrip: AlphabetSearchStrip? = null
    private lateinit var binding: LayoutAlbumsBinding
    private var browsingSelectedAlbum = false
    private var destinationAlbumsFromCache = false
    private var duplicateScopeAlbums: List<Album>? = null
    private var duplicateScopeJob: Job? = null
    private var emptyState: SharedBrowserEmptyState? = null
    private var headerSearch: SharedHeaderSearch? = null
    private var moveModeActive = false
    private var overviewTitle: CharSequence? = null
    private var pickerGrid = false
    private var requestedMediaAccess = false
    private var searchExpanded = false
    private var sharedCollection: SharedAndroidBrowseCollection? = null

    private val viewModel: LibraryViewModel by lazy {
        (requireActivity().application as App).libraryViewModel
    }
    private val moveMediaViewModel: MoveMediaViewModel by activityViewModels()
    private val createAlbumViewModel: CreateAlbumViewModel by viewModels()

    private val sourceFolderPicker = registerForActivityResult(OpenDocumentTree()) { uri ->
        systemMoveDraft?.let { sessionId -> val appContext = requireContext().applicationContext; lifecycleScope.launch { saveSystemFolderPick(uri, appContext, sessionId) }; return@registerForActivityResult }; useSystemFolder(uri)
    }

    private val createAlbumFolderPicker = registerForActivityResult(OpenDocumentTree()) { uri -> createAlbumViewModel.create(uri) }
    private val adapter by lazy { AlbumAdapter(requireContext(), choiceHost == null, true) }
    private val searchHelper: MediaSearchHelper<Album> by lazy { searchHelperDelegate() }
    private val localSelection = GallerySelection()
    private var sharedAlbums: List<CloudAlbum> = emptyList()
    private var localPage: List<Album> = emptyList()
    private var allAlbums: List<Album> = emptyList()
    private val duplicateScope = SearchDuplicateScope()
    private var searchQuery = ""
    private val alphabet = AlphabetSearchFilter()
    private val mediaAccessLauncher = registerForActivityResult(RequestMultiplePermissions()) { onMediaAccessResult(it) }
    private var pickerColumns = 3
    private var pickerLayout = LibraryViewType.GRID
    private var loopPasses = 1
    private val selectionDrawer by lazy { selectionDrawerDelegate() }
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { layout, i -> onSharedTitleOffset(layout, i) }
    private var manuallyRefreshing = false
    private var sharedIndex: Int = 0
    private var sharedOffset: Int = 0
    private var pendingReturnFolder: String? = null
    private var systemPickerPreparing = false
    private var systemMoveDraft: String? = null

    companion object {
        private const val SYSTEM_MOVE_DRAFT_KEY = "albums.systemMoveDraft"
        const val RETURN_FOLDER_KEY = "albums.returnFolder"
    }

    fun refreshAlbumChoices() { adapter.refreshSelectionControls() }

    fun focusSystemFolderPicker() {
        // Expands the app bar at once, without animation, so the button is on screen before it
        // takes focus.
        binding.appBar.setExpanded(true, false)
        val button = binding.btnSystemFolderPicker
        button.isVisible = true
        button.contentDescription = "Choose music folder from system files"
        button.isFocusableInTouchMode = true
        button.requestFocus()
        // Stops any running pulse and resets the scale, so repeated calls always grow from 1 to
        // 1.18.
        button.animate().cancel()
        button.scaleX = 1f
        button.scaleY = 1f
        button.animate()
            .scaleX(1.18f)
            .scaleY(1.18f)
            .setDuration(250)
            .withEndAction {
                // The shrink back runs only while the view still exists, so it does not animate a
                // destroyed layout.
                if (view != null) {
                    button.animate().scaleX(1f).scaleY(1f).setDuration(250).start()
                }
            }
            .start()
        button.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    private val choiceHost get() = parentFragment as? AlbumChoiceHost
    private val fullAlbumPicker get() = sourcePickerMode || choiceHost != null || parentFragment is AlbumsDestinationSheet ||
        moveMediaViewModel.moveMode.value == true ||
        requireActivity().intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false)
    private val transferAlbumPicker get() = parentFragment is AlbumsDestinationSheet && !sourcePickerMode && choiceHost == null
    private val sourcePickerMode get() = requireActivity().intent.getBooleanExtra("app.iso.gk.SOURCE_PICKER", false)

    private fun returnSource(path: String, uri: Uri? = null) {
        // Returns the resolved path as an extra and the tree uri as the result data.
        requireActivity().setResult(android.app.Activity.RESULT_OK, Intent().putExtra("app.iso.gk.SOURCE_PATH", path).setData(uri))
        requireActivity().finish()
    }

    private fun launchSystemFolderPicker() {
        // Blocks a second launch while a selection is still being saved or a draft is waiting for
        // its folder pick.
        if (systemPickerPreparing || systemMoveDraft != null) return
        val staged = if (choiceHost == null && !sourcePickerMode) {
            moveMediaViewModel.systemPickerSelection()
        } else {
            null
        }
        // A destination sheet cannot continue without a staged selection, so the user is told
        // instead of being shown a picker whose result could not be used.
        if (staged == null && !sourcePickerMode && choiceHost == null && parentFragment is AlbumsDestinationSheet) {
            showMessage(requireContext(), "Your selection is unavailable. Go back and select the files again.")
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
                // The draft is written before the picker opens, so the result callback can find
                // the session id.
                systemMoveDraft = withContext(Dispatchers.IO) {
                    SystemMoveDraft.saveSelection(appContext, staged)
                }
                sourceFolderPicker.launch(null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The draft is only assigned once saving succeeds, so this clears a saved draft
                // when the picker launch itself fails.
                systemMoveDraft?.let { SystemMoveDraft.clear(appContext, it) }
                systemMoveDraft = null
                showMessage(
                    requireContext(),
                    error.message ?: "Could not save your selection. Try again."
                )
            } finally {
                // Always reset, so a failed or cancelled attempt does not block later launches.
                systemPickerPreparing = false
            }
        }
    }

    private fun useSystemFolder(uri: Uri?) {
        // A null uri means the user closed the picker without choosing.
        uri ?: return
        val pickerChoice = choiceHost
        val restoredTransfer = pickerChoice == null && !sourcePickerMode &&
            moveMediaViewModel.moveMode.value == true
        val context = requireContext()
        runCatching {
            val path = StorageTreePath.resolve(
                context,
                uri.authority,
                DocumentsContract.getTreeDocumentId(uri)
            ) ?: error("Choose a folder on this device or its SD card")
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                // Write access is requested only when no choice host is present. A choice host
                // asks for read access alone.
                if (choiceHost == null) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
            try {
                context.contentResolver.takePersistableUriPermission(uri, flags)
            } catch (error: SecurityException) {
                // A refused persistable grant is tolerated only for a restored transfer when the
                // app already has the required file access. Every other case fails.
                if (!restoredTransfer || !FileAccessPrompt.hasRequiredAccess(context)) {
                    throw error
                }
            }
            path
        }.onSuccess { path ->
            choiceHost?.chooseFolder(path, uri) ?: if (sourcePickerMode) {
                returnSource(path, uri)
            } else if (restoredTransfer) {
                // For a root such as "/" the last segment is blank, so the full path is used as
                // the name.
                val name = File(path).name.ifBlank { path }
                startMoveToAlbum(Album(name, 0, emptyList(), path))
            }
        }.onFailure { showMessage(context, it.message ?: "Folder access was not granted") }
    }
}
