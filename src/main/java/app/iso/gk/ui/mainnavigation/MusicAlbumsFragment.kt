/*
 * Browses the device music catalog as one list of rows per category: albums, single tracks,
 * favorites or playlists. `load()` reads the catalog on the IO dispatcher, `rebuildCategories()`
 * groups it into `Album` rows on the Default dispatcher, and `render()` sorts those rows with pins
 * and favorites and runs them through the search helper. `renderResults()` then hands the result
 * to the adapter and updates the title. Each stage cancels its previous job before relaunching, so
 * only the newest result reaches the adapter. The rows are shown in a Compose collection hosted
 * inside the swipe-refresh layout. Song actions reach this class through the
 * `MusicPlayerActionsSheet.Host` methods, which act on `settingsSong`. Scroll position, category
 * and search state go into the saved-state bundle and are read back in `onCreateView`.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.LibrarySortMode
import java.io.File
import android.content.Context
import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.installStreamShelf
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.showSharedTrackSelectionDialog
import app.iso.gk.ui.showSharedValidatedNameDialog
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.ui.offcanvas.ProfileAlbumsSheet
import app.iso.gk.ui.offcanvas.RecycleSelectionController
import app.iso.gk.ui.offcanvas.SelectionDrawerController
import app.iso.gk.ui.offcanvas.SelectionOffCanvas
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.MusicCatalog
import app.iso.gk.ui.viewer.MusicPlaybackState
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.MusicPlaylists
import app.iso.gk.ui.viewer.MusicQueue
import app.iso.gk.ui.viewer.MusicQueueUi
import app.iso.gk.ui.viewer.MusicSongOrder
import app.iso.gk.ui.viewer.MusicTagsActivity
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSharing
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SearchDuplicateScope
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.installSearchBack
import app.iso.gk.utils.isGranted
import app.iso.gk.utils.setHeaderMediaCount
import app.iso.gk.utils.shareMedia
import app.iso.gk.viewholder.AlbumListViewHolder
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.iso.gk.viewmodel.MoveOrigin
import app.obvoto.shared.controls.isBrowseHeaderCollapsed
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Keys for the saved-instance-state bundle, written in `onSaveInstanceState` and read in
 * `onCreateView`.
 */
private const val KEY_CATEGORY = "music.category"
private const val KEY_LOOP_PASSES = "music.loop.passes"
private const val KEY_FIRST_INDEX = "music.shared.index"
private const val KEY_FIRST_OFFSET = "music.shared.offset"
private const val KEY_OFFERED_PROFILE_MUSIC = "music.offeredProfileMusic"
private const val KEY_EXPANDED = "music.search.expanded"
private const val KEY_QUERY = "music.query"
/**
 * Prefix of `folderPath` for one-song rows; it is followed by the song id. `bindTrackActions` and
 * `render` test it to tell track rows from grouped rows.
 */
private const val MUSIC_TRACK_PREFIX = "music:track:"
/**
 * Prefix of `folderPath` for playlist rows, followed by the playlist id. Selection actions strip
 * it to get the id back.
 */
private const val MUSIC_PLAYLIST_PREFIX = "music:playlist:"

/**
 * Implements the actions-sheet host, so the sheet shown through `childFragmentManager` asks this
 * fragment whether actions apply and sends chosen actions back to it.
 */
class MusicAlbumsFragment : Fragment(), MusicPlayerActionsSheet.Host {
    /**
     * Compared as a literal string throughout: "Albums", "Tracks", "Favorites" and "Playlist" get
     * their own handling. Any other value falls to album grouping in `buildCategoryAlbums`, apart
     * from "Folders".
     */
    private var category = "Albums"
    /**
     * Compose state read by the category row built in `installCollapsedCategories`;
     * `renderResults` keeps it equal to the toolbar title.
     */
    private val sharedCategoryTitle = mutableStateOf("Music albums")
    private val sharedHeaderCollapsed = mutableStateOf(false)
    private val sharedCategory = mutableStateOf("Albums")
    internal lateinit var adapter: AlbumAdapter
    /**
     * Exists only between `installSharedCollection` and `onDestroyView`, so every use goes through
     * a null-safe call.
     */
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    /**
     * Latest catalog from `load()`. It is replaced, never mutated, so background work can safely
     * hold a snapshot of it.
     */
    private var catalog: List<MusicCatalog.Entry> = emptyList()
    /**
     * Ids of favorited audio items, refreshed by the `favorites` observer.
     */
    private var favoriteIds: Set<Long> = emptySet()
    /**
     * Rows of the current category, written when the `rebuildCategories` job finishes and read by
     * `render`.
     */
    private var albums: List<Album> = emptyList()
    /**
     * Keeps `load()` from reopening the profile picker on every empty load; it is saved across
     * recreation.
     */
    private var offeredProfileMusic = false

    internal var viewBinding: LayoutAlbumsBinding? = null

    /**
     * Throws once `onDestroyView` has cleared `viewBinding`, so asynchronous callbacks check
     * `viewBinding` before touching views.
     */
    private val binding get() = viewBinding ?: throw IllegalArgumentException("Required value was null.")
    /**
     * In these categories each row holds exactly one song, so pins use per-song identities instead
     * of album keys.
     */
    private val songCategory get() = category == "Tracks" || category == "Favorites"

    private val favorites: FavoritesViewModel by activityViewModels()
    private val moveModel: MoveMediaViewModel by activityViewModels()
    private val selection = GallerySelection()
    /**
     * Created on first use, so its callbacks read fragment state at call time. The items callback
     * merges the songs of the selected rows and removes duplicates by uri.
     */
    private val selectionDrawer by lazy {
        SelectionDrawerController(
            this,
            ::selectionActions,
            { count -> "$count selected" },
            ::selectionAction,
            { selection.clear() },
            { viewBinding?.root },
            { null },
            selection,
            { selectedAlbums().flatMap { it.mediaItems }.distinctBy { it.uri } },
            { MusicAlbumsSelectedAttachments(this).selectedAttachments() },
            { (adapter as SelectionPositionSource) },
            { position -> sharedCollection?.scrollTo(position) },
            { inset -> sharedCollection?.selectionInset = inset },
        )
    }
    /**
     * Survives recreation only while search is expanded; see `onCreateView`.
     */
    private var query = ""
    private val alphabet = AlphabetSearchFilter()
    /**
     * Each job is cancelled before it is relaunched, so an older run cannot overwrite a newer
     * result.
     */
    private var renderJob: Job? = null
    private var loadJob: Job? = null
    private var categoryJob: Job? = null
    private var scopeJob: Job? = null
    private var searchHelper: MediaSearchHelper<Album>? = null
    /**
     * Song targeted by `MusicPlayerActionsSheet`. It is assigned before every `show` call, and the
     * host methods below read it.
     */
    private var settingsSong: MediaItemObj? = null
    internal val duplicateScope = SearchDuplicateScope()
    private var expanded = false
    private lateinit var headerSearch: SharedHeaderSearch
    private var strip: AlphabetSearchStrip? = null
    /** Whether the app bar is currently collapsed; set by the category offset listener. */
    private var categoryHeaderCollapsed = false
    /** Removed in [onDestroyView]. */
    private var categoryOffsetListener: AppBarLayout.OnOffsetChangedListener? = null
    /**
     * Non-null while an album's track dialog is open; `showAlbumTracks` uses it to refuse a second
     * dialog.
     */
    private var trackSheet: BottomSheetDialog? = null
    /**
     * Records whether the permission prompt was launched in this instance. It is not saved, so it
     * starts false after recreation.
     */
    private var requestedAudioAccess = false

    /**
     * Opens the settings sheet for music sorting and passes whether the Tracks layout applies. It
     * does nothing when the fragment manager state is saved, because a commit at that point
     * throws, or when a sheet tagged "settings" already exists.
     */
    fun showSettings() {
        val fragmentManager = requireActivity().supportFragmentManager
        if (fragmentManager.isStateSaved) return
        if (fragmentManager.findFragmentByTag("settings") != null) return
        SettingsOffCanvas.newInstance(SettingsSortTarget.MUSIC).apply {
            requireArguments().putBoolean(
                "musicTracksLayout",
                category == "Tracks"
            )
        }.show(fragmentManager, "settings")
    }

    /**
     * Registered as a property initializer, which places the registration before the fragment
     * starts, as the result API requires. Either outcome reloads, because a profile scope can
     * supply music without the permission.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            load()
            (requireActivity().application as App).libraryViewModel.refreshMediaItems(false)
        } else {
            // Written before `load()`, which shows this text if the result is empty.
            viewBinding?.layoutNoData?.txtNoData?.text = "Allow music access to see your albums. Tap to try again."
            load()
        }
    }

    /**
     * Scroll position of the collection. `onDestroyView` copies it from the live collection, so a
     * recreated view reopens at the same place.
     */
    private var loopPasses = 1
    private var firstIndex = 0
    private var firstOffset = 0
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = LayoutAlbumsBinding.inflate(inflater, container, false)
        // Loop passes default to 1 when the key is absent; index and offset default to 0.
        loopPasses = savedInstanceState?.getInt(KEY_LOOP_PASSES, 1) ?: loopPasses
        firstIndex = savedInstanceState?.getInt(KEY_FIRST_INDEX) ?: firstIndex
        firstOffset = savedInstanceState?.getInt(KEY_FIRST_OFFSET) ?: firstOffset
        offeredProfileMusic = savedInstanceState?.getBoolean(KEY_OFFERED_PROFILE_MUSIC) ?: offeredProfileMusic
        expanded = savedInstanceState?.getBoolean(KEY_EXPANDED) ?: expanded
        // With search collapsed the saved query is dropped, so a hidden filter cannot narrow the
        // list.
        query = if (expanded) savedInstanceState?.getString(KEY_QUERY) ?: query else ""
        // A saved "Folders" category is discarded, and the current value (initially "Albums") is
        // kept instead.
        category = savedInstanceState?.getString(KEY_CATEGORY)
            ?.takeUnless { it == "Folders" }
            ?: category
        binding.collapsingToolbar.title = "Music albums"

        // Header controls this screen does not use. `rebuildCategories` later shows
        // `btnCreateAlbum` for playlists.
        binding.btnMenu.visibility = View.GONE
        binding.layoutHeaderPhotos.visibility = View.GONE
        binding.layoutHeaderVideos.visibility = View.GONE
        binding.btnHeaderLibrary.visibility = View.GONE
        binding.btnCreateAlbum.visibility = View.GONE
        binding.btnSystemFolderPicker.visibility = View.GONE

        binding.layoutNoData.icon.setImageResource(R.drawable.ic_audiotrack)
        // The empty text depends on whether a gallery profile scope is active, because a scoped
        // profile is filled by picking music rather than by granting permission.
        binding.layoutNoData.txtNoData.text = if (GalleryProfiles.scope(requireContext()) == null) "No music albums"
        else "No music in this profile. Tap to choose music albums or a folder."
        val emptyState = SharedBrowserEmptyState(
            binding.layoutNoData,
            R.drawable.ic_audiotrack,
            binding.layoutNoData.txtNoData.text.toString()
        )
        // Retry simulates a tap on the empty layout, reusing the click handler set in
        // `onViewCreated`.
        emptyState.onRetry = { binding.layoutNoData.root.performClick() }
        // The adapter must exist before `installSharedCollection`, which passes it to the
        // collection.
        adapter = AlbumAdapter(
            requireContext(),
            showNativeAds = true,
            enablePathLayout = true,
            settingsTarget = SettingsSortTarget.MUSIC
        )
        installSharedCollection()
        return binding.root
    }

    private fun installSharedCollection() {
        val context = requireContext()
        // The XML RecyclerView is taken out; the Compose host added below takes its place inside
        // `swipeRefresh`.
        binding.swipeRefresh.removeView(binding.recyclerView)
        SharedHeaderMediaCounts.install(binding.root)
        // The host reaches the collection through a lambda because the collection is built after
        // the host.
        val host = SharedAndroidBrowseHost(context, { sharedCollection })
        // Receives the restored scroll state, a geometry callback (`updateSharedGeometry` with the
        // grid width) and a pinch callback that changes the column count.
        val collection = SharedAndroidBrowseCollection(
            host,
            adapter,
            viewLifecycleOwner.lifecycleScope,
            loopPasses,
            firstIndex,
            firstOffset,
            { },
            { selectionDrawer.refreshPositions() },
            ::updateSharedGeometry,
            { "music" },
            { _, step -> pinchMusic(step) },
            "MusicForwardLoop",
            { adapter.displayColumns },
            false,
            adapter::refreshBadges,
        ).also { collection ->
            sharedCollection = collection
            // Scroll requests from the adapter are sent to the Compose list.
            adapter.attachCollection { collection.scrollTo(it) }
        }
        val compose = ComposeView(context).apply {
            tag = "shared.music.collection"
            // Disposes the composition when the view-tree lifecycle is destroyed, matching the
            // fragment's view lifetime.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                // The nested-scroll interop connection passes Compose scrolling up to the View
                // parents, so the app bar still collapses and expands.
                Box(
                    Modifier
                        .fillMaxSize()
                        .nestedScroll(rememberNestedScrollInteropConnection()),
                    contentAlignment = Alignment.TopStart
                ) {
                    collection.Content()
                }
            }
        }
        // -1 is `MATCH_PARENT` for both dimensions.
        host.addView(compose, FrameLayout.LayoutParams(-1, -1))
        binding.swipeRefresh.addView(
            host,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The fast scroller is driven only through these callbacks: whether the list can scroll at
        // all, its current scroll fraction, and a jump to a fraction.
        binding.mediaFastScroll.bindToShared(
            binding.appBar,
            { collection.state.canScrollBackward || collection.state.canScrollForward },
            collection::scrollFraction,
            collection::scrollToFraction,
        )
        // Requests a first geometry pass for the newly built collection.
        collection.refreshGeometry()
    }

    /**
     * Walks up the parent chain. If this screen sits inside one of the viewer's browser hosts, the
     * host's own width and height decide the layout. Otherwise multi-window mode uses its own
     * rule, and the explicit window setting is the last fallback.
     */
    private fun landscapeColumns(): Boolean {
        val context = requireContext()
        val explicit = WindowLayoutUtil.shouldUseLandscapeColumns(context)
        var parent = binding.root.parent
        while (parent is View) {
            if (parent.id == R.id.viewerBrowserHost || parent.id == R.id.viewerLeftBrowserHost) {
                return WindowLayoutUtil.useLandscapeColumns(parent.width, parent.height, explicit)
            }
            parent = parent.parent
        }
        return if (WindowLayoutUtil.isMultiWindow(context)) {
            WindowLayoutUtil.multiWindowLandscape(context)
        } else {
            explicit
        }
    }

    /**
     * Column count comes from the span preference of the current orientation and is applied
     * together with the measured grid width.
     */
    private fun updateSharedGeometry(gridWidth: Int) {
        val context = requireContext()
        val columns = if (landscapeColumns()) {
            SettingsSharedPrefs.getLandscapeSpanCount(SettingsSortTarget.MUSIC, context)
        } else {
            SettingsSharedPrefs.getPortraitSpanCount(SettingsSortTarget.MUSIC, context)
        }
        adapter.updateCollectionGeometry(gridWidth, columns)
    }

    /**
     * Adds the pinch step to the current columns and clamps the result to 1..8. For example, 7
     * columns with a step of +2 gives 9, which is stored as 8. The value goes into the preference
     * of the current orientation, and `refreshGeometry` applies it.
     */
    private fun pinchMusic(step: Int) {
        val context = requireContext()
        val next = (adapter.collectionColumns + step).coerceIn(1, 8)
        if (landscapeColumns()) {
            SettingsSharedPrefs.setLandscapeSpanCount(SettingsSortTarget.MUSIC, next, context)
        } else {
            SettingsSharedPrefs.setPortraitSpanCount(SettingsSortTarget.MUSIC, next, context)
        }
        sharedCollection?.refreshGeometry()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Search helper and category row need the view lifecycle, so they are set up here rather
        // than in `onCreateView`.
        installStreamShelf(this, binding.appBar, true, true)
        searchHelper = MediaSearchHelper.forAlbums(viewLifecycleOwner.lifecycleScope)
        sharedCategory.value = category
        installCollapsedCategories()

        adapter.selection = selection
        selection.onChanged = { onSelectionChanged() }
        // Back first clears an active selection. Otherwise the callback disables itself,
        // dispatches back again so the next handler runs, then re-enables itself.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            if (selection.hasSelection()) selection.clear() else { isEnabled = false; requireActivity().onBackPressedDispatcher.onBackPressed(); isEnabled = true }
        }
        // In Favorites the set of rows changes, so rows are regrouped. In Tracks only the row
        // badges and the sort change.
        favorites.favorites.observe(viewLifecycleOwner) { items ->
            favoriteIds = items.filter { it.isAudio }.map { it.id }.toSet()
            if (category == "Favorites") rebuildCategories()
            else if (category == "Tracks") {
                adapter.refreshTrackActions()
                render()
            }
        }

        binding.btnCreateAlbum.contentDescription = "Create playlist"
        binding.btnCreateAlbum.setOnClickListener { editPlaylist(null) }
        // The first lambda opens the duplicate search with the current query and letters; its last
        // argument tells whether either filter is active. The trailing lambda re-renders.
        PriorityHeader(viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, "music", true, {
            duplicateScope.open(
                this, "Music", query, alphabet.selected,
                query.isNotBlank() || alphabet.selected.isNotEmpty()
            )
        }) { render() }
        // Re-renders only when the text actually differs from the current query.
        headerSearch = SharedHeaderSearch(binding.headerSearchView) { text ->
            if (query != text) {
                query = text
                render()
            }
        }
        // Puts the restored query back into the field before the alphabet strip is attached.
        headerSearch.query = query
        strip = AlphabetSearchStrip(binding.appBar, headerSearch, alphabet, visibilityScope = "music", hideKeyboard = headerSearch::clearFocus,
            changed = { render() })
        binding.btnSearch.setOnClickListener { toggleSearch() }
        installSearchBack(headerSearch) { toggleSearch() }
        // Applies the restored expanded state without raising the keyboard.
        renderMusicSearch(showKeyboard = false)
        // `SwipeRefreshLayout` cannot see into the Compose list, so pull-to-refresh is allowed
        // only when the list cannot scroll backward.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> sharedCollection?.state?.canScrollBackward == true }
        binding.swipeRefresh.setOnRefreshListener { load() }

        adapter.bindTrackActions = { holder, album -> bindTrackActions(holder, album) }
        // The row settings button and the track actions both set `settingsSong` first, so the
        // sheet acts on that song.
        adapter.onTrackSettings = { entry ->
            settingsSong = entry
            MusicPlayerActionsSheet.show(childFragmentManager)
        }
        adapter.onAlbumPlay = { playAlbum(it, 0) }
        // In song categories a tap plays the song in the queue of all shown rows; in other
        // categories it opens the row's track list.
        adapter.onAlbumClick = { album, _ ->
            if (category == "Tracks" || category == "Favorites") playAlbum(album, 0)
            else showAlbumTracks(album)
        }

        // Settings changes arrive as fragment results on the activity's fragment manager.
        val fm = requireActivity().supportFragmentManager
        fm.setFragmentResultListener(
            "settingsOffCanvasSortChanged", viewLifecycleOwner
        ) { _, _ -> render() }
        // A view-type change needs the adapter layout and geometry rebuilt, not only a re-sort.
        fm.setFragmentResultListener(
            "settingsOffCanvasViewTypeChanged", viewLifecycleOwner
        ) { _, _ -> refreshCategoryLayout() }
        // Only the preview count changes, so the adapter refreshes without a re-render.
        fm.setFragmentResultListener(
            "settingsOffCanvasPreviewCountChanged", viewLifecycleOwner
        ) { _, _ -> adapter.refreshPreviewCount() }

        // Tapping the empty state opens the profile music picker, or asks for music access when no profile is active.
        binding.layoutNoData.root.setOnClickListener { if (!chooseProfileMusic()) checkMusicAccess(retry = true) }

        (requireActivity().application as App).libraryViewModel.mediaItems.observe(viewLifecycleOwner) {
            // Every change to the library's media items reloads the catalog and regroups the rows.
            load()
        }
    }

    /**
     * Updates the drawer count first, then the selection controls on the rows.
     */
    private fun onSelectionChanged() {
        selectionDrawer.update(selection.size())
        adapter.refreshSelectionControls()
    }

    /**
     * Works only for track rows, whose only item is the song. The pin callback re-reads `PinStore`
     * when tapped instead of using the captured `pinned`, so a stale binding still toggles from
     * the current state.
     */
    private fun bindTrackActions(holder: AlbumListViewHolder, album: Album) {
        val path = album.folderPath ?: return
        if (!path.startsWith(MUSIC_TRACK_PREFIX)) return
        val song = album.mediaItems.first()
        val pinned = PinStore.media(requireContext()).contains(MediaArrivals.identity(song))
        holder.bindTrackActions(
            album,
            pinned,
            song.id in favoriteIds,
            { setSongPins(listOf(song), !PinStore.media(requireContext()).contains(MediaArrivals.identity(song))) },
            { favorites.setMusicFavorites(listOf(song), song.id !in favoriteIds) },
            {
                settingsSong = song
                MusicPlayerActionsSheet.show(childFragmentManager)
            }
        )
    }

    /** Open the shared profile folder picker. False if no profile scope is active. */
    private fun chooseProfileMusic(): Boolean {
        val context = requireContext()
        val profile = GalleryProfiles.active(context)
        if (GalleryProfiles.scope(context) == null) return false
        // Once the picker has been offered, an empty catalog in `load()` no longer opens it
        // automatically.
        offeredProfileMusic = true
        ProfileAlbumsSheet.music(requireActivity().supportFragmentManager, profile.id)
        return true
    }

    override fun onResume() {
        super.onResume()
        if (viewBinding == null) return
        // Checked on every resume, so access granted in system settings takes effect on return.
        checkMusicAccess(retry = false)
    }

    /**
     * Four outcomes. With permission granted it loads. With a profile scope active it also loads,
     * without a permission. After an earlier request, on retry, when no rationale is due, it
     * offers the app-settings screen. Otherwise it asks only on retry or if it has never asked. On
     * an ordinary resume after one refused request, nothing happens.
     */
    private fun checkMusicAccess(retry: Boolean = false) {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (isGranted(needed, requireContext())) {
            load()
            return
        }
        if (GalleryProfiles.scope(requireContext()) != null) {
            load()
            return
        }
        // After a refused request, a false rationale flag means the system prompt would no longer
        // appear, so the user is sent to the app details screen.
        if (retry && requestedAudioAccess && !shouldShowRequestPermissionRationale(needed)) {
            showSharedConfirmation(
                requireActivity(),
                "Music access",
                "Allow music and audio in Android app permissions, or grant a music folder in Storage & access.",
                "Open settings",
                getString(android.R.string.cancel),
                viewLifecycleOwner,
                "music-access-confirmation"
            ) { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${requireContext().packageName}"))) }
        } else if (retry || !requestedAudioAccess) {
            requestedAudioAccess = true
            permission.launch(needed)
        }
    }

    private fun installCollapsedCategories() {
        // Below 600dp smallest width the counts row is hidden once the header collapses.
        val smallScreen = resources.configuration.smallestScreenWidthDp < 600
        sharedCategoryTitle.value = binding.collapsingToolbar.title.toString()
        sharedHeaderCollapsed.value = false
        val composeView = sharedCategories(
            sharedCategory,
            sharedCategoryTitle,
            sharedHeaderCollapsed,
            smallScreen,
            ::selectCategory,
        ).apply { tag = "musicHeaderCategories" }
        // The category row is 48dp tall, converted to pixels with the screen density.
        binding.toolbar.addView(composeView, Toolbar.LayoutParams(
            Toolbar.LayoutParams.MATCH_PARENT,
            (48f * resources.displayMetrics.density).toInt()
        ).apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL })
        binding.btnSearch.contentDescription = "Search music"
        // The collapsed title is drawn transparent; the category row shows the screen name.
        binding.collapsingToolbar.setCollapsedTitleTextColor(ColorStateList.valueOf(0))
        // Track collapse changes of the app bar and update the counts row.
        var collapsed: Boolean? = null
        // `collapsed` starts null, so the first callback always applies. After that the state
        // updates only when the collapsed result flips, not on every offset.
        categoryOffsetListener = AppBarLayout.OnOffsetChangedListener { bar, vo ->
            val next = isBrowseHeaderCollapsed(abs(vo).toFloat(), bar.totalScrollRange.toFloat())
            if (next != collapsed) {
                collapsed = next
                categoryHeaderCollapsed = next
                sharedHeaderCollapsed.value = next
                // The counts row is hidden while searching, and on small screens once collapsed.
                binding.layoutHeaderMediaCounts.visibility =
                    if (expanded || (smallScreen && next)) View.GONE else View.VISIBLE
            }
        }
        // Removed again in `onDestroyView` through the stored reference.
        binding.appBar.addOnOffsetChangedListener(requireNotNull(categoryOffsetListener))
    }

    /** Start playing [album] at [index]. */
    private fun playAlbum(album: Album, index: Int) {
        // An index outside the album's songs starts nothing.
        val start = album.mediaItems.getOrNull(index) ?: return
        // In song categories the queue is every shown row's song, without duplicate uris.
        // Otherwise it is this album's songs in the configured song order. The start song is found
        // by uri because the reordering moves it: for songs A, B, C with index 0 and order C, A,
        // B, playback starts at position 1.
        val items = if (category == "Favorites" || category == "Tracks") {
            adapter.albums.flatMap { it.mediaItems }.distinctBy { it.uri }
        } else {
            MusicSongOrder.apply(requireContext(), album.mediaItems)
        }
        val i = items.indexOfFirst { it.uri == start.uri }
        if (i < 0) return
        // The queue is stored before the player starts; the intent carries only the start position
        // and item.
        MusicQueue.items = items
        startActivity(Intent(requireContext(), MusicPlayerActivity::class.java)
            .putExtra("queueIndex", i)
            .putExtra("MediaKey", start))
    }

    private fun showAlbumTracks(album: Album) {
        // A second tap while the dialog is showing is ignored; `onDismiss` clears the field so the
        // next tap works.
        if (trackSheet?.isShowing == true) return
        trackSheet = MusicQueueUi.showSongs(
            requireContext(),
            album.name,
            album.mediaItems,
            name = ::showAlbumTracksTitle,
            onSettings = {
                settingsSong = it
                MusicPlayerActionsSheet.show(childFragmentManager)
            },
            onOpen = {
                trackSheet?.dismiss()
                playAlbum(album, it)
            },
            onDismiss = { trackSheet = null },
        ).dialog
    }

    /**
     * Prefers the catalog title for the song, then its raw name, then its name.
     */
    private fun showAlbumTracksTitle(entry: MediaItemObj): String =
        catalog.firstOrNull { it.item.id == entry.id }?.title
            ?: entry.nameRaw ?: entry.name

    override fun musicActionsAvailable(): Boolean = settingsSong != null

    /**
     * True only when a song is set and the recycle-bin check reports it as recycled.
     */
    override fun musicItemRecycled(): Boolean = settingsSong?.let(RecycleBinUtil::isRecycleBinMedia) == true

    override fun musicControlsAvailable(): Boolean {
        // Playback controls apply only when the song's uri string equals the key of the current
        // playback item.
        return settingsSong?.uri?.toString() == MusicPlaybackState.current.value?.key
    }

    /**
     * Actions arrive as label strings; unknown labels and a missing `settingsSong` do nothing.
     * Move, Copy and "Albums" close the track dialog first so it does not stay over the new
     * screen.
     */
    override fun onMusicAction(action: String) {
        val song = settingsSong ?: return
        when (action) {
            "Up next" -> startActivity(Intent(requireContext(), MusicPlayerActivity::class.java))
            "Move", "Copy" -> {
                trackSheet?.dismiss()
                ViewerFavoritesActions.transfer(requireActivity(), listOf(song), action == "Copy")
            }
            "Favorite" -> favorites.setMusicFavorites(listOf(song), song.id !in favoriteIds)
            "Share" -> requireActivity().shareMedia(song)
            "Delete" -> RecycleSelectionController.confirm(this, listOf(song))
            "Rename", "Edit ID3 tags" -> startActivity(MusicTagsActivity.intent(requireContext(), song))
            "Change song cover" -> startActivity(MusicTagsActivity.intent(requireContext(), song, true))
            "Albums" -> {
                trackSheet?.dismiss()
                selectCategory("Albums")
            }
        }
    }

    /**
     * Selection is always cleared and rows always regrouped, even when the same category is picked
     * again. Loop passes and scroll reset only when the category actually changes.
     */
    private fun selectCategory(next: String) {
        selection.clear()
        if (category != next) {
            category = next
            loopPasses = 1
            sharedCollection?.resetToTop()
        }
        rebuildCategories()
    }

    private fun refreshCategoryLayout() {
        // The tracks view-type override applies only to Tracks; other categories use the adapter's
        // normal view type.
        adapter.musicCategoryAdPlacement = AdPlacement.forMusicCategory(category)
        adapter.musicTracksMode = category == "Tracks"
        adapter.musicAlbumsMode = category == "Albums"
        adapter.viewTypeOverride =
            if (category == "Tracks") SettingsSharedPrefs.getMusicTracksViewType(requireContext())
            else null
        adapter.refreshViewType()
        sharedCollection?.refreshGeometry()
    }

    /**
     * Snapshots category, catalog, favorites, playlists and scope on the main thread, then groups
     * on the Default dispatcher. Cancelling the previous job keeps a slower build for an old
     * category from replacing newer rows.
     */
    private fun rebuildCategories() {
        if (viewBinding == null) return
        val active = category
        refreshCategoryLayout()
        sharedCategory.value = active
        // The create button appears only in the playlist category.
        binding.btnCreateAlbum.visibility = if (active == "Playlist") View.VISIBLE else View.GONE
        adapter.selection = selection
        val catalogSnapshot = catalog
        val favoriteSnapshot = favoriteIds
        val lists = MusicPlaylists.read(requireContext())
        val scoped = GalleryProfiles.scope(requireContext()) != null
        categoryJob?.cancel()
        categoryJob = viewLifecycleOwner.lifecycleScope.launch {
            albums = withContext(Dispatchers.Default) {
                buildCategoryAlbums(active, catalogSnapshot, lists, favoriteSnapshot, scoped)
            }
            render()
        }
    }

    /** Create or edit a playlist: name first, then toggle catalog songs; save whole set. */
    private fun editPlaylist(existing: MusicPlaylists.Playlist? = null) {
        val activity = requireActivity()
        val context = requireContext()
        val title = if (existing == null) "New playlist" else "Edit playlist"
        var pendingName = ""
        showSharedValidatedNameDialog(
            activity,
            viewLifecycleOwner,
            title,
            existing?.name.orEmpty(),
            "Playlist name",
            "Next",
            { name -> pendingName = name },
            {
                // A fixed snapshot, so the picked indices map back to the same entries even if a
                // reload replaces `catalog` while the dialog is open.
                val source = catalog.toList()
                val initialKeys = existing?.uris.orEmpty()
                // Pre-checks the songs whose uri string is already in the playlist; uris missing
                // from the catalog have no row and are dropped on save.
                val initialSelected = source.indices
                    .filter { source[it].item.uri.toString() in initialKeys }
                    .toSet()
                showSharedTrackSelectionDialog(
                    activity,
                    "Songs in $pendingName",
                    source.map { it.title },
                    initialSelected,
                ) { selectedIndices ->
                    val items = source.filterIndexed { index, _ -> index in selectedIndices }.map { it.item }
                    MusicPlaylists.save(context, existing?.id, pendingName, items)
                    // The dialog can outlive the view, so rows are rebuilt only while a view
                    // exists.
                    if (viewBinding != null) rebuildCategories()
                }
            },
            { it.message ?: "Couldn’t edit playlist" },
        )
    }

    /**
     * Hands the application context to the pinning work and runs it in the view's lifecycle scope.
     */
    private fun setSongPins(items: List<MediaItemObj>, pinned: Boolean) {
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            setSongPinsAsync(appContext, items, pinned)
        }
    }

    /**
     * Only rows the adapter currently holds count, so a selected key that is no longer shown
     * yields nothing.
     */
    internal fun selectedAlbums(): List<Album> =
        adapter.albums.filter { MediaSortUtil.getAlbumKey(it) in selection.keys }

    /**
     * A selection counts as pinned when any selected song (song categories) or any selected album
     * key is pinned. It counts as favorited when any key is an album favorite or any song is a
     * favorite. The rename label follows the category, and the playlist category keeps only the
     * listed action ids.
     */
    internal fun selectionActions(): List<SelectionOffCanvas.Action> {
        val albums = selectedAlbums()
        val items = albums.flatMap { it.mediaItems }
        val pinned = (if (songCategory) PinStore.media(requireContext()).toSet()
            else SettingsSharedPrefs.getPinnedAlbumKeys(requireContext())).let { pins ->
            if (songCategory) items.any { MediaArrivals.identity(it) in pins }
            else selection.keys.any { it in pins }
        }
        val favorited = (selection.keys.any { it in AlbumFavorites.keys(requireContext()) } || items.any { it.id in favoriteIds })
        var actions = AlbumSelectionActions.menu(pinned, favorited)
            .map {
                if (it.id == R.id.actionRename) it.copy(
                    label = when (category) {
                        "Playlist" -> R.string.music_edit_playlist
                        "Albums" -> R.string.edit_music_album
                        else -> R.string.edit_id3_tags
                    }
                ) else it
            }
        if (category == "Playlist") {
            actions = actions.filter {
                it.id in setOf(R.id.actionPin, R.id.actionUnpin,
                    R.id.actionFavorite, R.id.actionDeleteFavorite, R.id.actionSelectAll, R.id.actionRename,
                    R.id.actionShare, R.id.btnDetails, R.id.actionDelete)
            }
        }
        return actions
    }

    /**
     * Albums always open the album editor, even for one song. Otherwise one song opens the
     * single-song editor and several songs open the multi-song editor. `focusCover` is passed as
     * an extra.
     */
    private fun editSelectedMusic(items: List<MediaItemObj>, focusCover: Boolean = false) {
        if (items.isEmpty()) return
        val context = requireContext()
        val intent = when {
            category == "Albums" -> MusicTagsActivity.album(context, items)
            items.size == 1 -> MusicTagsActivity.intent(context, items.first())
            else -> MusicTagsActivity.songs(context, items)
        }
        startActivity(intent.putExtra("focusCover", focusCover))
    }

    /**
     * For album-type categories `metadataAsync` may take the action; when it returns true this
     * method stops, and its callback finishes later only if the fragment is still attached. Most
     * other branches fall through to clearing the selection and re-rendering.
     */
    internal fun selectionAction(id: Int) {
        val chosen = selectedAlbums()
        val items = chosen.flatMap { it.mediaItems }.distinctBy { it.uri }
        if (!songCategory && AlbumSelectionActions.metadataAsync(requireContext(), id, selection.keys) {
                if (view == null || !isAdded) return@metadataAsync
                if (id == R.id.actionDeleteFavorite || id == R.id.actionFavorite)
                    favorites.setMusicFavorites(items, id == R.id.actionFavorite)
                selection.clear()
                adapter.refreshBadges()
                render()
            }) return
        when (id) {
            // Songs are pinned by identity through async pinning; album rows are pinned by key in
            // preferences.
            R.id.actionPin -> if (songCategory) setSongPins(items, true)
                else SettingsSharedPrefs.pinAlbumKeys(selection.keys, requireContext())
            R.id.actionUnpin -> if (songCategory) setSongPins(items, false)
                else SettingsSharedPrefs.unpinAlbumKeys(selection.keys, requireContext())
            // Album categories record the album keys as favorites; every category also marks each
            // selected song.
            R.id.actionFavorite -> {
                if (!songCategory) AlbumFavorites.set(requireContext(), selection.keys, true)
                favorites.setMusicFavorites(items, true)
            }
            R.id.actionDeleteFavorite -> {
                if (!songCategory) AlbumFavorites.set(requireContext(), selection.keys, false)
                favorites.setMusicFavorites(items, false)
            }
            R.id.actionSelectAll -> {
                selection.selectAll(adapter.albums.map { MediaSortUtil.getAlbumKey(it) })
                return
            }
            R.id.actionRename -> {
                if (category != "Playlist") {
                    editSelectedMusic(items, false)
                    selection.clear()
                    return
                }
                // `singleOrNull` gives null for several selected rows, so the toast is shown
                // unless exactly one playlist is chosen.
                val key = chosen.singleOrNull()?.folderPath?.removePrefix(MUSIC_PLAYLIST_PREFIX)
                val list = MusicPlaylists.read(requireContext()).firstOrNull { it.id == key }
                if (list == null) {
                    Toast.makeText(requireContext(), "Select one playlist to edit", Toast.LENGTH_SHORT).show()
                    return
                }
                editPlaylist(list)
            }
            R.id.actionSetAlbumCover -> editSelectedMusic(items, true)
            // The origin is set before the destination sheet appears, and `showNow` adds that
            // sheet synchronously before the move starts.
            R.id.actionMove, R.id.btnCopy -> {
                moveModel.moveOrigin = MoveOrigin.Library
                AlbumsDestinationSheet().showNow(parentFragmentManager, "albums_destination_sheet")
                moveModel.startMove(items, id == R.id.btnCopy)
            }
            R.id.actionShare -> if (items.isNotEmpty()) {
                val context = requireContext()
                startActivity(MediaSharing.quickShareIntent(context,
                    MediaSharing.intent(context, items.distinctBy { it.uri })))
            }
            R.id.btnFindDuplicates -> duplicateScope.open(
                this, "Music", query, alphabet.selected, true, items)
            // Song and playlist categories show item details; album categories show details per
            // row.
            R.id.btnDetails -> if (songCategory || category == "Playlist")
                SelectionActions.details(this, items) else AlbumSelectionActions.details(this, chosen)
            R.id.actionHide, R.id.actionExclude -> {
                // Hide versus exclude is chosen by whether the id is `actionHide`.
                SelectionActions.conceal(requireContext(), items, R.id.actionHide == id)
                // Drop the concealed items from the library right away.
                (requireActivity().application as App).libraryViewModel.removeMediaItems(items)
                selection.clear(); load(); return
            }
            // Playlist ids are taken while the selection still exists, because the selection is
            // cleared below before the user confirms. Only playlist entries are removed; the songs
            // remain.
            R.id.actionDelete -> if (category == "Playlist") {
                val ids = chosen.mapNotNull { it.folderPath?.removePrefix(MUSIC_PLAYLIST_PREFIX) }.toSet()
                showSharedConfirmation(
                    requireActivity(),
                    "Delete playlists?",
                    "Only the playlists will be removed. Your songs stay on the device.",
                    "Delete",
                    owner = viewLifecycleOwner,
                    tag = "playlist-delete-confirmation"
                ) {
                    MusicPlaylists.remove(requireContext(), ids)
                    rebuildCategories()
                }
            } else RecycleSelectionController.confirm(this, items)
        }
        selection.clear()
        adapter.refreshBadges()
        render()
    }

    private fun toggleSearch() {
        // Collapsing also empties the search field.
        expanded = !expanded
        if (!expanded) headerSearch.query = ""
        renderMusicSearch(showKeyboard = expanded)
    }

    /**
     * Shows or hides the header search and its chrome; the keyboard opens only when asked.
     */
    private fun renderMusicSearch(showKeyboard: Boolean = false) {
        headerSearch.show(expanded, showKeyboard)
        GridScreenUi.renderSearchChrome(binding.layoutHeaderMediaCounts, binding.btnSearch, expanded, strip)
        // On narrow screens keep the counts row hidden while the header is collapsed.
        if (resources.configuration.smallestScreenWidthDp < 600 && categoryHeaderCollapsed) {
            binding.layoutHeaderMediaCounts.visibility = View.GONE
        }
    }

    /**
     * Cancellation is rethrown so a replaced load is not reported as a failure; any other
     * exception shows the access message. An empty catalog opens the profile picker once per
     * `offeredProfileMusic` flag.
     */
    private fun load() {
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            binding.swipeRefresh.isRefreshing = true
            try {
                val app = requireContext().applicationContext
                catalog = withContext(Dispatchers.IO) { loadMusicCatalog(app) }
                // The music count in the header reflects the whole catalog, not the current
                // category.
                setHeaderMediaCount(binding.layoutHeaderMusic, binding.txtHeaderMusicCount, catalog.size)
                binding.layoutHeaderMusic.isSelected = true
                rebuildCategories()
                if (catalog.isNotEmpty()) offeredProfileMusic = true
                if (catalog.isEmpty() && !offeredProfileMusic) chooseProfileMusic()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                binding.layoutNoData.txtNoData.text = "Could not load music. Check folder access."
                binding.layoutNoData.root.visibility = View.VISIBLE
            } finally {
                // The view may already be destroyed when loading ends.
                viewBinding?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    /**
     * Reads all inputs on the main thread, sorts on the Default dispatcher, and then filters
     * through the search helper. Cancelling the render, scope and search jobs first means only the
     * newest query and category reach `renderResults`.
     */
    internal fun render() {
        if (viewBinding == null) return
        renderJob?.cancel()
        scopeJob?.cancel()
        duplicateScope.invalidate()
        searchHelper?.cancel()
        val source = albums
        val selectedLetters = alphabet.selected.toSet()
        val text = query
        val songMode = songCategory
        val mediaPins = if (songMode) PinStore.media(requireContext()) else emptyList()
        val albumPins = if (songMode) emptySet() else SettingsSharedPrefs.getPinnedAlbumKeys(requireContext())
        val trackPriority = PrioritySorting.pins(requireContext(), "music")
        // Keys of track rows whose song is a favorite. Song categories use them in place of album
        // favorites.
        val trackFavorites = albums.filter { album ->
            album.folderPath?.startsWith(MUSIC_TRACK_PREFIX) == true &&
                album.mediaItems.firstOrNull()?.let { it.id in favoriteIds } == true
        }.map { MediaSortUtil.getAlbumKey(it) }.toSet()
        adapter.favoriteKeysOverride = if (category == "Tracks" || category == "Favorites") trackFavorites else null
        // Favorites shape the sort only when favorite priority is enabled for music.
        val assetFavorites = if (PrioritySorting.favorites(requireContext(), "music"))
            adapter.favoriteKeysOverride ?: AlbumFavorites.keys(requireContext()) else emptySet()
        val sortMode = SettingsSharedPrefs.getSortMode(SettingsSortTarget.MUSIC, requireContext())
        renderJob = viewLifecycleOwner.lifecycleScope.launch {
            val (sorted, pinnedKeys) = withContext(Dispatchers.Default) {
                sortMusicAlbums(songMode, mediaPins, albumPins, source, sortMode, trackPriority, assetFavorites)
            }
            // Song categories supply their own pinned keys for the badges; album categories clear
            // the override.
            adapter.pinnedKeysOverride = if (songMode) pinnedKeys else null
            searchHelper?.search(
                sorted,
                text,
                { AlphabetSearchFilter.matches(it.name, selectedLetters) }
            ) { result -> renderResults(text, selectedLetters, result) }
        }
    }

    /**
     * Title example: category Playlist, no filter, 5 rows gives "Music Playlists 5"; with a query
     * or letters it gives "Results 5".
     */
    private fun renderResults(text: String, selectedLetters: Set<String>, result: List<Album>) {
        if (viewBinding == null) return
        // Publishes the shown rows for the duplicate search in its own job, which the next
        // `render` cancels.
        scopeJob = viewLifecycleOwner.lifecycleScope.launch { submitAlbumRows(result) }
        adapter.submitList(result)
        val filtered = text.isNotBlank() || selectedLetters.isNotEmpty()
        val categoryTitle = if (category == "Playlist") "Playlists" else category
        binding.collapsingToolbar.title = "${if (filtered) "Results" else "Music $categoryTitle"} ${result.size}"
        sharedCategoryTitle.value = binding.collapsingToolbar.title.toString()
        binding.layoutNoData.root.visibility = if (result.isEmpty()) View.VISIBLE else View.GONE
    }

    private suspend fun loadMusicCatalog(context: Context): List<MusicCatalog.Entry> = MusicCatalog.entries(context)

    /**
     * Rows of one category. Track rows hold their song as the only item; a profile scope hides
     * playlists none of whose songs it can see.
     */
    private fun buildCategoryAlbums(
        category: String,
        catalog: List<MusicCatalog.Entry>,
        lists: List<MusicPlaylists.Playlist>,
        favorites: Set<Long>,
        scoped: Boolean,
    ): List<Album> {
        // A track row uses the song id as row id and prefix plus song id as key. `group` takes its
        // id from the first track, which always exists because `groupBy` never makes an empty
        // group.
        fun track(entry: MusicCatalog.Entry) = Album(entry.title, entry.item.id, listOf(entry.item), MUSIC_TRACK_PREFIX + entry.item.id)
        fun group(tracks: List<MusicCatalog.Entry>, name: String, key: String) = Album(name, tracks.first().item.id, tracks.map { it.item }, key)
        return when (category) {
            "Tracks" -> catalog.map(::track)
            "Favorites" -> catalog.filter { it.item.id in favorites }.map(::track)
            "Playlist" -> {
                val byUri = catalog.associateBy { it.item.uri.toString() }
                // Row id is the playlist id's hash code. Songs missing from the catalog are
                // dropped, and under a profile scope playlists with no visible song are hidden.
                lists.map { list -> Album(list.name, list.id.hashCode().toLong(), list.uris.mapNotNull { byUri[it]?.item }, MUSIC_PLAYLIST_PREFIX + list.id) }
                    .filter { !scoped || it.mediaItems.isNotEmpty() }
            }
            "Folders" -> catalog.filter { it.item.folderPath != null }.groupBy { it.item.folderPath!! }
                .map { (folder, tracks) -> group(tracks, tracks.first().item.folderName ?: File(folder).name, folder) }
            else -> catalog.groupBy { it.album }.map { (album, tracks) -> group(tracks, album, "music:album:$album") }
        }
    }

    /**
     * Sorts the rows with the music sort; pinned rows lead when pins take priority. Song
     * categories pin by song, so the keys of their pinned rows are returned too.
     */
    private fun sortMusicAlbums(
        songMode: Boolean,
        mediaPins: List<String>,
        albumPins: Set<String>,
        source: List<Album>,
        sortMode: LibrarySortMode,
        pinsFirst: Boolean,
        favorites: Set<String>,
    ): Pair<List<Album>, Set<String>> {
        // In song mode the pinned keys are those of rows whose song identity is pinned. The pinned
        // keys are returned even when pins do not lead, so badges still show.
        val pinned = if (songMode) source.filter { album ->
            album.mediaItems.firstOrNull()?.let { MediaArrivals.identity(it) in mediaPins } == true
        }.map(MediaSortUtil::getAlbumKey).toSet() else albumPins
        return MediaSortUtil.sortAlbums(source, sortMode, if (pinsFirst) pinned else emptySet(), favoriteAlbumKeys = favorites) to pinned
    }

    private suspend fun setSongPinsAsync(context: Context, items: List<MediaItemObj>, pinned: Boolean) =
        MusicAlbumsSongPinner(context, items, pinned, this).pin()

    /** Publishes the shown rows' songs for the duplicate search. */
    private suspend fun submitAlbumRows(albums: List<Album>) = MusicAlbumsRenderPublisher(this, albums).publish()

    /**
     * Live collection values are preferred. When the view is already gone, the copies made in
     * `onDestroyView` are saved instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_EXPANDED, expanded)
        outState.putBoolean(KEY_OFFERED_PROFILE_MUSIC, offeredProfileMusic)
        outState.putInt(KEY_LOOP_PASSES, sharedCollection?.passes ?: loopPasses)
        outState.putInt(KEY_FIRST_INDEX, sharedCollection?.state?.firstVisibleItemIndex ?: firstIndex)
        outState.putInt(KEY_FIRST_OFFSET, sharedCollection?.state?.firstVisibleItemScrollOffset ?: firstOffset)
        outState.putString(KEY_QUERY, query)
        outState.putString(KEY_CATEGORY, category)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Runs while `viewBinding` is still set, because `binding` throws once it is cleared.
        categoryOffsetListener?.let { binding.appBar.removeOnOffsetChangedListener(it) }
        categoryOffsetListener = null
        categoryHeaderCollapsed = false
        sharedHeaderCollapsed.value = false
        categoryJob?.cancel()
        selectionDrawer.dismiss()
        selection.onChanged = null
        trackSheet?.dismiss()
        loadJob?.cancel()
        renderJob?.cancel()
        scopeJob?.cancel()
        searchHelper?.cancel()
        searchHelper = null
        // Scroll state is copied before `close()` so a recreated view can restore it.
        sharedCollection?.let {
            loopPasses = it.passes
            firstIndex = it.state.firstVisibleItemIndex
            firstOffset = it.state.firstVisibleItemScrollOffset
            it.close()
        }
        sharedCollection = null
        strip = null
        // Cleared last, so callbacks still arriving find no view and return early.
        viewBinding = null
        super.onDestroyView()
    }
}
