package app.iso.gk.ui.mainnavigation

import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.sync.AndroidFolderViewing
import app.iso.gk.sync.QuickSend
import app.iso.gk.ui.edit.AlbumNameInput
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.edit.CreateMoveAlbumDialog
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.MediaSharing
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.showMessage
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AlbumsFragment : Fragment() {

    companion object

    private lateinit var binding: LayoutAlbumsBinding

    private var moveModeActive = false

    /**
     * Registered at construction, as AndroidX requires result launchers to be set up before the
     * fragment is started. A null tree URI means the picker closed without a folder.
     */
    private val createAlbumFolderPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
            if (treeUri == null) {
                requireContext().showMessage("Choose a destination folder to create the album", true)
                return@registerForActivityResult
            }
            val name = createAlbumViewModel.consumePendingName()
            if (name == null) {
                requireContext().showMessage("Enter an album name first", true)
                return@registerForActivityResult
            }
            // Errors from creating the album are shown to the user instead of propagating out of
            // the result callback.
            runCatching {
                requireContext().createLocalAlbum(treeUri, name) { message, isError ->
                    requireContext().showMessage(message, isError)
                }
            }.onFailure { error ->
                requireContext().showMessage("Could not create album: ${error.message}", true)
            }
        }

    fun onSelectionAction(id: Int) {
        // Returns true when the id was handled here. The callback runs later, so it checks view
        // and isAdded before touching the selection or adapter.
        if (AlbumSelectionActions.metadataAsync(
            requireContext(),
            id,
            selection.keys
        ) {
            if (view != null && isAdded) {
                selection.clear()
                adapter.refreshBadges()
            }
        }) return

        when (id) {
            R.id.actionDelete -> {
                // Collect all media items from all selected albums
                val selectedAlbums = selectedAlbums()
                // A selected album is dropped when its folder lies under another selected album's
                // folder, since deleting the parent already covers it. The appended "/" stops
                // "/P/A" from matching "/P/AB"; "/P/A/x" still counts as nested under "/P/A".
                val roots = selectedAlbums.filter { album ->
                    // Skip albums nested inside another selected album
                    selectedAlbums.none { other ->
                        other != album && album.folderPath?.startsWith(other.folderPath.orEmpty().trimEnd('/') + "/") == true
                    }
                }
                // mapNotNull drops albums whose full data is not ready, so a size mismatch means
                // the library is still loading. Acting then would delete only part of the
                // selection.
                val allAlbums = roots.mapNotNull(viewModel::completeAlbumForRename)
                if (allAlbums.size != roots.size) {
                    requireContext().showMessage("Wait for Library to finish loading")
                    return
                }
                val allMedia = allAlbums
                    .flatMap { it.mediaItems }
                    .distinctBy { it.id }
                RecycleSelectionController.confirm(this, allMedia, allAlbums)
                selection.clear()
            }
            R.id.actionExclude, R.id.actionHide -> {
                val chosen = selectedAlbums()
                val selectedAlbums = chosen.mapNotNull(viewModel::completeAlbumForRename)
                if (selectedAlbums.size != chosen.size) {
                    requireContext().showMessage("Wait for albums to finish loading")
                    return
                }
                val allMedia = selectedAlbums
                    .flatMap { it.mediaItems }
                    .distinctBy { it.id }
                // With nothing to conceal, the selection is left unchanged.
                if (allMedia.isEmpty()) return
                SelectionActions.conceal(
                    requireContext(),
                    allMedia,
                    id == R.id.actionHide
                )
                selection.clear()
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
                // Same nesting filter as delete, so a nested album's files are not scanned twice.
                val roots = selectedAlbums.filter { album ->
                    selectedAlbums.none { other ->
                        other != album && album.folderPath?.startsWith(other.folderPath.orEmpty().trimEnd('/') + "/") == true
                    }
                }
                val allAlbums = roots.mapNotNull(viewModel::completeAlbumForRename)
                // Also stops when the selection is empty, so duplicates is never called with no
                // albums.
                if (allAlbums.isEmpty() || allAlbums.size != roots.size) {
                    requireContext().showMessage("Wait for Library to finish loading")
                    return
                }
                if (AlbumSelectionActions.duplicates(this, allAlbums)) {
                    selection.clear()
                }
            }
            R.id.actionShareForViewing -> {
                // Acts only when exactly one album with a folder path is selected.
                selectedAlbums().singleOrNull()?.folderPath?.let { path ->
                    AndroidFolderViewing.manage(requireContext(), path)
                }
            }
            R.id.btnCopy -> transferSelectedAlbums(copy = true)
            R.id.actionMove -> transferSelectedAlbums(copy = false)
            R.id.actionRename -> {
                // The albums are captured before the selection is cleared.
                val albums = selectedAlbums()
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
        // In move mode a different dialog is used. The tag lookup keeps repeated taps from
        // stacking copies.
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
        // The positive button is wired after show because the button only exists then. Replacing
        // its listener also stops the automatic dismiss, so an invalid name keeps the dialog open.
        dialog.setOnShowListener {
            input.focusOnShow(dialog.window)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = input.validatedName() ?: return@setOnClickListener
                // The name is parked in the view model because the folder picker result arrives in
                // a separate callback, where consumePendingName reads it back.
                createAlbumViewModel.setPendingName(name)
                dialog.dismiss()
                createAlbumFolderPicker.launch(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures"))
            }
        }
        dialog.show()
    }

    private fun setUpTracker() {
        adapter.setSelection(selection)
        // In picker mode the onChanged hook is never installed, so the selection drawer does not
        // follow changes.
        if (choiceHost != null) {
            // Album picker mode: always show the selection checkboxes.
            adapter.setAlwaysShowSelection(true)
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
        // The library button shows only in plain browsing, not when picking a source, moving,
        // choosing for a host, or inside the destination sheet.
        binding.btnHeaderLibrary.isVisible =
            !sourcePickerMode && !moveModeActive && choiceHost == null &&
            parentFragment !is AlbumsDestinationSheet
        binding.btnHeaderLibrary.setOnClickListener(::onHeaderLibraryClick)
        binding.layoutHeaderMusic.isGone = true
        binding.layoutHeaderPhotos.setOnClickListener(::onHeaderPhotosClick)
        binding.layoutHeaderVideos.setOnClickListener(::onHeaderVideosClick)

        // Wire adapter callbacks
        adapter.setOnAlbumClick(::onAlbumClick)
    }

}
