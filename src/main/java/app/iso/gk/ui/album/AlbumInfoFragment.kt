package app.iso.gk.ui.album

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.openSharedDialog
import app.iso.gk.utils.SelectionActions
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.AlbumRefreshScope
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridRecyclePermissions
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.RecycleMediaState
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.showDeleteMedias
import app.iso.gk.utils.showMessage
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.obvoto.shared.screens.RecycleDeletionProgress
import dagger.hilt.android.AndroidEntryPoint
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An opened album: its media in the grid, sorted as the album's sort setting says, with a
 * selection drawer for moving, pinning, sharing and deleting. With "isRecycleBin" it is the
 * recycle bin instead, where the selection restores or deletes for good and the header empties
 * the bin.
 *
 * The album is named by "albumNameKey" and found by "albumFolderKey" (its folder, or its name
 * when it has none) in the library's media.
 */
@AndroidEntryPoint(Fragment::class)
class AlbumInfoFragment : Hilt_AlbumInfoFragment() {
    internal lateinit var binding: LayoutLibraryBinding
    internal val viewModel: LibraryViewModel by lazy { (requireActivity().application as App).libraryViewModel }
    private val favorites: FavoritesViewModel by activityViewModels()
    internal val selection = GallerySelection()
    internal var itemsToDelete: List<MediaItemObj> = emptyList()
    internal var openedContentsReady = false
    internal var openedAlbumItems: List<MediaItemObj> = emptyList()
    private var favoriteIds: Set<Long>? = null
    private var submitJob: Job? = null

    private val recycleBin get() = arguments?.getBoolean("isRecycleBin") == true
    private val folderKey get() = arguments?.getString("albumFolderKey")
    private val target get() = if (recycleBin) SettingsSortTarget.RECYCLE_BIN else SettingsSortTarget.OPENED_ALBUM
    private val priorityScope get() = if (recycleBin) PrioritySorting.RECYCLE else folderKey?.let(::openFolderScope)

    private val adapter by lazy { LibraryAdapter(requireActivity(), settingsTarget = target) }

    internal val recyclePermissions by lazy {
        GridRecyclePermissions(this, { itemsToDelete }, { itemsToDelete = emptyList() }, StartConfirmedDeleteAction(this))
    }

    private val selectionDrawer by lazy {
        SelectionDrawerController(
            this,
            BuildSelectionActionsRef(this),
            { count -> "$count " + getString(if (count == 1) R.string.item else R.string.items) },
            OnSelectionActionRef(this),
            { CrossAlbumSelection.clear(); selection.clear() },
            { if (::binding.isInitialized) binding.root else null },
            { if (::binding.isInitialized) binding.recyclerView else null },
            selection,
            SelectedMediaProvider(this),
            null,
            { adapter },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The recycle permission launchers must be registered before the fragment starts.
        recyclePermissions
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LayoutLibraryBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = if (recycleBin) "Recycle Bin"
            else arguments?.getString("albumNameKey") ?: folderKey?.substringAfterLast('/').orEmpty()
        SharedHeaderMediaCounts.install(binding.root)
        binding.recyclerView.settingsTarget = target
        binding.recyclerView.adapter = adapter
        adapter.selection = selection
        binding.btnSearch.isVisible = false
        binding.btnEmptyRecycleBin.isVisible = recycleBin
        binding.btnEmptyRecycleBin.setOnClickListener { emptyRecycleBin() }
        binding.btnMenu.setOnClickListener {
            SettingsOffCanvas.newInstance(target).show(parentFragmentManager, "album-settings")
        }
        binding.swipeRefresh.setOnRefreshListener {
            if (recycleBin) viewModel.refreshMediaItems() else viewModel.refreshMediaItems(false)
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        selection.onChanged = {
            CrossAlbumSelection.sync(adapter.currentList, selection)
            selectionDrawer.update(App.viewerSelectedMediaIds.size, CrossAlbumSelection.keepsDrawerOpen())
            adapter.refreshMultiSelectControls()
        }
        val source = if (recycleBin) viewModel.recycleBinItems else viewModel.mediaItems
        // Until the library has loaded, the list the opener left in App.mediaItems is shown.
        if (!recycleBin && source.value == null) {
            openedAlbumItems = App.mediaItems
            submitOpenedAlbumItems()
        }
        source.observe(viewLifecycleOwner) { items -> refreshContents(items.orEmpty()) }
        viewModel.isLoadingMediaItemsMLD.observe(viewLifecycleOwner) { loading ->
            if (loading == false) binding.swipeRefresh.isRefreshing = false
        }
        favorites.favorites.observe(viewLifecycleOwner) { list ->
            val ids = list.mapTo(HashSet()) { it.id }
            favoriteIds = ids
            adapter.setFavoriteIds(ids)
            submitOpenedAlbumItems()
        }
        parentFragmentManager.setFragmentResultListener("settingsOffCanvasSortChanged", viewLifecycleOwner) { _, _ ->
            submitOpenedAlbumItems()
        }
    }

    private fun refreshContents(items: List<MediaItemObj>) {
        val scope = if (recycleBin) null else AlbumRefreshScope(folderKey, arguments?.getInt("albumMediaType", -1)?.takeIf { it >= 0 },
            App.mediaItems.mapTo(HashSet()) { it.id })
        viewLifecycleOwner.lifecycleScope.launch { refreshAlbumContents(items, scope) }
    }

    /** Photos and videos of the shown items in the header counters. */
    internal fun updateHeaderMediaCounts(items: List<MediaItemObj>) {
        setHeaderMediaCount(binding.layoutHeaderPhotos, binding.txtHeaderPhotoCount, items.count { it.isImage })
        setHeaderMediaCount(binding.layoutHeaderVideos, binding.txtHeaderVideoCount, items.count { it.isVideo })
        setHeaderMediaCount(binding.layoutHeaderMusic, binding.txtHeaderMusicCount, items.count { it.isAudio })
    }

    /** Items of an album received from a paired device, or null when this album is not one. */
    internal suspend fun loadReceivedItems(context: Context, profile: String, folder: String?): List<MediaItemObj>? =
        folder?.let { AlbumItemsLoader(context, profile, it)() }

    internal fun refreshAlbumItems(
        received: List<MediaItemObj>?,
        scope: AlbumRefreshScope?,
        items: List<MediaItemObj>,
        roots: Set<String>?,
    ): List<MediaItemObj> =
        if (scope == null) received ?: items else RefreshedItemsLoader(received, scope, items, roots)()

    /** Sorts the album's items and shows them. */
    internal fun submitOpenedAlbumItems() {
        if (!::binding.isInitialized) return
        val context = requireContext()
        val items = openedAlbumItems
        val snapshot = favoriteIds
        submitJob?.cancel()
        submitJob = viewLifecycleOwner.lifecycleScope.launch {
            val sorted = sortOpenedItems(null, items, target, context, recycleBin, priorityScope, snapshot)
            adapter.submitList(sorted)
            binding.layoutNoData.root.isVisible = sorted.isEmpty() && openedContentsReady
        }
    }

    /** Pins, then favourites, first where the album's priority settings ask for it. */
    internal fun List<MediaItemObj>.applyFavoritesFirst(
        context: Context,
        recycle: Boolean,
        priorityScope: String?,
        favoriteSnapshot: Set<Long>?,
    ): List<MediaItemObj> {
        val scope = priorityScope ?: return this
        val pinFirst = PrioritySorting.pins(context, scope)
        val favoriteFirst = PrioritySorting.favorites(context, scope)
        if (recycle) return RecycleMediaState.prioritySorted(context, this, pinFirst, favoriteFirst)
        val favoriteKeys = favoriteSnapshot.orEmpty().let { ids -> filter { it.id in ids }.mapTo(HashSet(), MediaArrivals::identity) }
        return PrioritySorting.sort(this, PinStore.media(context), favoriteKeys, pinFirst, favoriteFirst, MediaArrivals::identity)
    }

    /** Takes items that left the album (moved, deleted, restored) off the grid. */
    internal fun removeDeletedItemsFromAlbum(items: List<MediaItemObj>) {
        val ids = items.mapTo(HashSet()) { it.id }
        openedAlbumItems = openedAlbumItems.filter { it.id !in ids }
        if (!recycleBin) viewModel.removeMediaItems(items)
        updateHeaderMediaCounts(openedAlbumItems)
        submitOpenedAlbumItems()
    }

    fun buildSelectionActions(): List<SelectionOffCanvas.Action> = buildList {
        add(SelectionOffCanvas.Action(R.id.actionSelectAll, R.drawable.ic_check, R.string.select_all))
        if (recycleBin) {
            add(SelectionOffCanvas.Action(R.id.btnRestore, R.drawable.ic_undo, R.string.restore))
            add(SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete))
            return@buildList
        }
        add(SelectionOffCanvas.Action(R.id.actionMove, R.drawable.ic_move, R.string.move))
        add(SelectionOffCanvas.Action(R.id.btnCopy, R.drawable.ic_copy_media, R.string.copy_media))
        add(SelectionOffCanvas.Action(R.id.actionRename, R.drawable.ic_rename, R.string.rename))
        add(SelectionOffCanvas.Action(R.id.actionPin, R.drawable.ic_pin, R.string.pin))
        add(SelectionOffCanvas.Action(R.id.actionUnpin, R.drawable.ic_unpin, R.string.unpin))
        add(SelectionOffCanvas.Action(R.id.actionFavorite, R.drawable.ic_action_favorite, R.string.selection_favorite))
        add(SelectionOffCanvas.Action(R.id.actionShare, R.drawable.ic_share, R.string.share))
        add(SelectionOffCanvas.Action(R.id.btnDetails, R.drawable.ic_info, R.string.details))
        add(SelectionOffCanvas.Action(R.id.actionDelete, R.drawable.ic_delete, R.string.delete))
    }

    fun selectedMedia(): List<MediaItemObj> = CrossAlbumSelection.selected(adapter.currentList)

    fun onSelectionAction(id: Int) {
        val items = selectedMedia()
        when (id) {
            R.id.actionSelectAll -> selection.selectAll(adapter.currentList.map { it.id.toString() })
            R.id.actionMove, R.id.btnCopy -> {
                selection.clear()
                ViewerFavoritesActions.transfer(requireActivity(), items, id == R.id.btnCopy)
            }
            R.id.actionRename -> {
                selection.clear()
                SelectionActions.renameMedia(this, items) {}
            }
            R.id.actionPin, R.id.actionUnpin -> viewLifecycleOwner.lifecycleScope.launch {
                PinStore.updateMedia(requireContext(), items, id == R.id.actionPin)
                selection.clear()
                submitOpenedAlbumItems()
            }
            R.id.actionFavorite -> {
                items.forEach { favorites.insertFavorite(it) }
                selection.clear()
            }
            R.id.actionShare -> SelectionActions.shareSelected(this, adapter.currentList, selection)
            R.id.btnDetails -> SelectionActions.details(this, items)
            R.id.btnRestore -> viewLifecycleOwner.lifecycleScope.launch {
                restoreSelectedMedia(emptyList(), items, requireContext().applicationContext)
            }
            R.id.actionDelete -> deleteSelected(items)
        }
    }

    private fun deleteSelected(items: List<MediaItemObj>) {
        if (items.isEmpty()) return
        itemsToDelete = items
        requireActivity().showDeleteMedias(items.size, viewLifecycleOwner, recycleBin) {
            if (recycleBin) deletePermanently(items)
            else if (recyclePermissions.requestNotificationPermissionIfNeeded()) startConfirmedDelete()
        }
        selection.clear()
    }

    /** Moves the pending items into the recycle bin once storage access is there. */
    fun startConfirmedDelete() {
        if (itemsToDelete.isEmpty() || !recyclePermissions.ensureStorageAccess()) return
        val items = itemsToDelete.toList()
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch { confirmedDelete(context, items) }
    }

    private fun emptyRecycleBin() {
        val items = adapter.currentList
        if (items.isEmpty()) return
        requireActivity().showDeleteMedias(items.size, viewLifecycleOwner, true) { deletePermanently(items) }
    }

    private fun deletePermanently(items: List<MediaItemObj>) {
        val context = requireContext().applicationContext
        val processed = MutableStateFlow(0)
        // Shows how many items are done while they are deleted.
        val closeProgress = openSharedDialog(requireActivity(), viewLifecycleOwner) {
            RecycleDeletionProgress(processed.collectAsState().value, items.size)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val deleted = mutableListOf<MediaItemObj>()
            withContext(Dispatchers.IO) {
                permanentlyDeleteRecycleItems(emptyList(), Ref.IntRef(), processed, items, deleted, context, emptySet())
            }
            closeProgress?.invoke()
            itemsToDelete = emptyList()
            if (deleted.isNotEmpty()) {
                removeDeletedItemsFromAlbum(deleted)
                finishDeletionBatch(deleted)
            }
            if (isAdded) requireContext().showMessage("${deleted.size} of ${items.size} deleted")
        }
    }

    override fun onDestroyView() {
        selection.onChanged = null
        selectionDrawer.dismiss()
        adapter.releaseNativeAds()
        super.onDestroyView()
    }
}
