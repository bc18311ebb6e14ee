package app.iso.gk.ui.mainnavigation

import android.view.View
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.sync.AndroidFolderViewing
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.MoveOrigin

class AlbumsFragment : Fragment() {

    private lateinit var binding: LayoutAlbumsBinding
    private var albumBootstrapRead = false
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var pendingReturnFolder: String? = null
    private var searchQuery = ""
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            this,
            ::buildSelectionActions,
            { count: Int -> "$count ${getString(R.string.albums)}" },
            ::handleSelectionAction,
            { selection.clear() },
            { if (::binding.isInitialized) binding.root else null },
            { null },
            selection,
            { submitFilteredAlbums() },
            { toggleHeaderSearch() },
            { adapter },
            { position: Int -> sharedCollection?.scrollTo(position) },
            { px: Int -> sharedCollection?.setSelectionInset(px) }
        )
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
                // Picker mode loads destination albums; otherwise the library loads only when
                // media access is granted.
                if (fragment.transferAlbumPicker) fragment.loadDestinationAlbums()
                else if (fragment.hasAlbumMediaAccess()) fragment.viewModel.loadMediaItems()
            }
        }
    }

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

    companion object {
        /** Filters the albums grid again when the query has changed. */
        fun applySearchQuery(fragment: AlbumsFragment, query: String) {
            // An unchanged query does not refilter the grid.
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

    fun buildSelectionActions(): List<SelectionOffCanvas.Action> {
        val keys = selection.keys
        return AlbumSelectionActions.menu(
            pinned = keys.any { it in SettingsSharedPrefs.getPinnedAlbumKeys(requireContext()) },
            favorite = keys.any { it in AlbumFavorites.keys(requireContext()) },
            hasTarget = true,
            openAvailable = selectedAlbums().singleOrNull()?.folderPath
                ?.let(AndroidFolderViewing::eligible) == true
        )
    }

    /**
     * Keeps adapter order; selected keys with no album in the adapter are left out.
     */
    fun selectedAlbums(): List<Album> =
        adapter.albums.filter { MediaSortUtil.getAlbumKey(it) in selection.keys }

    private fun transferSelectedAlbums(copy: Boolean) {
        val selected = selectedAlbums()
        // Drop albums that lie inside another selected album.
        val roots = selected.filterNot { album ->
            album.folderPath?.let { path -> selected.any { it != album && path.startsWith(it.folderPath.orEmpty().trimEnd('/') + '/') } } == true
        }
        val album = roots.mapNotNull(viewModel::completeAlbumForRename)
        // If any root album cannot be completed yet, nothing is transferred at all.
        if (album.size != roots.size) return requireContext().showMessage("Wait for Library to finish loading")
        // Media found in more than one album is transferred once, keyed by id.
        val items = album.flatMap { it.mediaItems }.distinctBy { it.id }
        if (items.isEmpty()) return requireContext().showMessage("The selected albums have no media to transfer")
        selection.clear()
        moveMediaViewModel.setMoveOrigin(MoveOrigin.Library)
        // showNow adds the sheet synchronously, so it exists before startMove runs.
        AlbumsDestinationSheet().showNow(requireActivity().supportFragmentManager, "albums_destination_sheet")
        moveMediaViewModel.startMove(items, copy)
    }

    private fun hasOtherDestinationSheet(): Boolean {
        val fm = requireActivity().supportFragmentManager
        // An open create-album sheet always counts as another destination sheet.
        if (fm.findFragmentByTag("create_move_album") != null) return true
        // False when this fragment sits inside the destination sheet or no sheet with that tag is
        // shown.
        if (parentFragment is AlbumsDestinationSheet || fm.findFragmentByTag("albums_destination_sheet") == null) return false
        return true
    }

}
