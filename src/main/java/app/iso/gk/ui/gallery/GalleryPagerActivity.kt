/*
 * Shows a horizontally paged, full-screen viewer over a copy of App.mediaItems and hands any video
 * page off to VideoPlayerActivity. PageLayoutManager reports page changes to onPageAttached and
 * onPageSelected, which both run playCurrentVideo. That method sets mediaSelected and refreshes
 * the title, favorite icon, thumbnail strip, toolbars and selection controls, and nearly every
 * button, sheet and launcher callback then acts on mediaSelected. Keys, mouse wheel, photo taps,
 * the thumbnail strip and the previous button all end in navigateToPosition. Position and list
 * state is shared through App and LibraryFragment statics, which onDestroy resets unless the
 * activity is handing off to the video player.
 */
package app.iso.gk.ui.gallery

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Matrix
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.GalleryPagerAdapter
import app.iso.gk.databinding.ActivityGalleryPagerBinding
import app.iso.gk.databinding.CardGalleryPagerBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.bottomsheet.SetWallpaperImageBottomSheet
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.offcanvas.MediaOffCanvas
import app.iso.gk.ui.offcanvas.ViewerActionsSheet
import app.iso.gk.ui.offcanvas.ViewerControlsSheet
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.ui.viewer.ViewerLocationControl
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DeleteNotificationHelper
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaTypeSupport
import app.iso.gk.utils.PageLayoutManager
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.ThumbnailWheelScroll
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.ViewerLoopNavigation
import app.iso.gk.utils.ViewerMouseArea
import app.iso.gk.utils.ViewerMoveSelection
import app.iso.gk.utils.ViewerPlaybackMode
import app.iso.gk.utils.ViewerPlaybackModeControl
import app.iso.gk.utils.ViewerPlaybackSettings
import app.iso.gk.utils.ViewerSelectionBack
import app.iso.gk.utils.WallpaperState
import app.iso.gk.utils.getCropIntent
import app.iso.gk.utils.getSize
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showPermanentMediaDeleteDialog
import app.iso.gk.utils.shareMedia
import app.iso.gk.viewholder.GalleryPagerViewHolder
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.ImageWallpaperViewModel
import com.otaliastudios.zoom.ZoomEngine
import com.yalantis.ucrop.UCrop
import dagger.hilt.android.AndroidEntryPoint
import app.iso.gk.ui.ThemedActivity
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt builds this on ThemedActivity through the generated base class. The activity implements the
 * listener and host interfaces itself, so it passes `this` to the page layout manager, the
 * adapter, the player, the wallpaper sheet and the action and control sheets.
 */
@AndroidEntryPoint(ThemedActivity::class)
class GalleryPagerActivity :
    Hilt_GalleryPagerActivity(),
    PageLayoutManager.OnPageChangeListener,
    Player.Listener,
    MediaOffCanvas.MediaMenuListener,
    SetWallpaperImageBottomSheet.SetWallpaperListener,
    ZoomEngine.Listener,
    ViewerActionsSheet.Host,
    ViewerControlsSheet.Host
{
    // Inflated on first access, and the also block installs the thumbnail sidebar, both toolbars
    // and the legacy transport once, before any caller gets the binding.
    internal val binding by lazy {
        ActivityGalleryPagerBinding.inflate(layoutInflater).also { viewerBinding ->
            viewerBinding.thumbnailSidebar.install(
                viewerBinding.thumbnailStripHeader,
                viewerBinding.recyclerViewThumbnailStrip,
                true
            )
            viewerBinding.bottomToolbar.install(0, false)
            viewerBinding.topToolbar.install(viewerBinding.layoutMediaTitle)
            viewerBinding.legacyPlaybackControls.installTransport(false)
        }
    }

    // Created lazily with REPEAT_MODE_ONE, so a video loops until it is paused. The volume set
    // here is the starting value, and playbackListener updates it whenever the playback
    // preferences change.
    private val exoPlayer: ExoPlayer by lazy {
        DecoderResources.createPlayer(this).apply {
            repeatMode = Player.REPEAT_MODE_ONE
            volume = ViewerPlaybackSettings.effectiveVolume(this@GalleryPagerActivity)
        }
    }

    // The player's built-in controller is turned off, so playback is driven only by this
    // activity's own buttons and gestures.
    private val playerView by lazy {
        PlayerView(this).apply {
            useController = false
            player = exoPlayer
        }
    }

    // Holds the media of the page currently shown. Only playCurrentVideo assigns it, and it stays
    // null until the first page resolves. While it is null, most actions return without doing
    // anything.
    internal var mediaSelected: MediaItemObj? = null
    // Holds the screen choice from the wallpaper sheet until the crop result comes back in
    // requestCropImage.
    private var typeScreen: SetWallpaperImageBottomSheet.TypeScreen? = null
    // Copies App.mediaItems on first access, so later changes to App.mediaItems don't reach this
    // viewer. The handoff methods write this list back to App.mediaItems.
    internal val viewerMediaItems by lazy { App.mediaItems.toMutableList() }
    // Adapter positions and media indexes are different numbering schemes here.
    // getAdapterPositionForMediaIndex and getMediaIndex convert between them wherever the
    // thumbnail strip or LibraryFragment is involved.
    internal val adapter by lazy { GalleryPagerAdapter(viewerMediaItems, this, this) }
    internal val thumbnailStrip get() = binding.recyclerViewThumbnailStrip
    // Holds the pair (expanded sidebar width, collapsed header width). It is captured the first
    // time updateThumbnailStripVisibility runs, before sizeTo has changed anything, so both widths
    // are the inflated layout values.
    private val thumbnailWidths by lazy {
        binding.thumbnailSidebar.layoutParams.width to binding.thumbnailStripHeader.layoutParams.width
    }
    // Adapter position of the page on screen. It is saved in the instance state and is also what
    // the video-player handoffs pass on.
    internal var currentAdapterPosition = 0
    // This flag is the user's expanded or collapsed choice. It only has an effect while
    // thumbnailStripAvailable is true.
    private var thumbnailStripVisible: Boolean = false
    // True only when the strip option is on and the device is in landscape. It is computed once in
    // setupThumbnailStrip.
    private var thumbnailStripAvailable: Boolean = false
    private var mediaChromeVisible = true
    // Binding of the card bound by the last successful playCurrentVideo. The space key and
    // updateVideoControlsVisibility act on it, and it stays null until a page view has been found.
    private var currentGalleryPagerBinding: CardGalleryPagerBinding? = null
    // Set just before this activity finishes into VideoPlayerActivity, so that onDestroy leaves
    // LibraryFragment.currentPosition and the strip flag for the player to read.
    private var handingOffToVideoPlayer = false
    // Id of the media shown when the move picker was launched. It survives recreation through
    // onSaveInstanceState.
    internal var moveAnchorId: Long? = null

    // Handles ViewerActionsSheet.Host callbacks. Most ids are routed through performClick so that
    // each action keeps a single implementation in its button listener. Move, wallpaper, rename
    // and favorite are called directly.
    override fun onViewerAction(id: Int) {
        when (id) {
            R.id.btnMultiSelect -> binding.btnMultiSelect.performClick()
            R.id.btnMove -> moveViewerFiles()
            R.id.btnCopy -> binding.btnCopy.performClick()
            R.id.btnShare -> binding.btnShare.performClick()
            R.id.btnSetAsWallpaper -> onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.SET_AS_WALLPAPER)
            R.id.btnDetails -> binding.btnDetails.performClick()
            R.id.actionRename -> ViewerFavoritesActions.rename(this, selectedForMove())
            R.id.btnEdit -> binding.btnEdit.performClick()
            R.id.btnRestore -> binding.btnRestoreBottom.performClick()
            R.id.btnDelete -> binding.btnDelete.performClick()
            R.id.btnFavorite -> mediaSelected?.let(favoritesViewModel::toggleFavorite)
        }
    }

    // Returns null when the current page has not been laid out yet, or when its holder is not a
    // GalleryPagerViewHolder.
    private fun viewerControlsHolder(): GalleryPagerViewHolder? =
        binding.recyclerView.findViewHolderForAdapterPosition(currentAdapterPosition) as? GalleryPagerViewHolder

    // The video flag is read now, but every lambda reads the page at call time. If no holder is
    // found, zoom reports 1f and setZoom does nothing.
    override fun viewerControls(): ViewerControlsSheet.Controls =
        ViewerControlsSheet.Controls(
            video = mediaSelected?.isVideo == true,
            zoom = { viewerControlsHolder()?.viewerZoom() ?: 1f },
            setZoom = { viewerControlsHolder()?.setViewerZoom(it) },
            muted = { ViewerPlaybackSettings.muted(this) },
            mute = { ViewerPlaybackSettings.toggleMute(this) },
            playback = { binding.btnPlaybackMode.performClick() }
        )

    override fun quickTapSource(): Uri? = mediaSelected?.uri

    // currentPlayPosition is static, so its value carries over to later instances of this
    // activity. The value -1 means no page has started playing yet.
    companion object {
        const val EXTRA_POSITION_IS_ADAPTER = "ExtraPositionIsAdapter"
        var currentPlayPosition = -1
        private const val MOUSE_WHEEL_MIN_DELTA = 0.01f
        private const val MOUSE_WHEEL_NAVIGATION_INTERVAL_MS = 180L
    }

    // Returns true only for the three handled keys. Left and right step through
    // navigateByDirection, so they can wrap. Space toggles playback only if a card binding has
    // been captured.
    override fun keyboardMedia(key: Int): Boolean {
        when (key) {
            KeyEvent.KEYCODE_DPAD_LEFT -> navigateByDirection(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> navigateByDirection(1)
            KeyEvent.KEYCODE_SPACE -> {
                currentGalleryPagerBinding?.let(::toggleVideoPlayback)
            }
            else -> return false
        }
        return true
    }

    private val wallpaperViewModel: ImageWallpaperViewModel by viewModels()
    private val favoritesViewModel: FavoritesViewModel by viewModels()
    // Rebuilt from scratch on every favorites emission and then shared with the thumbnail strip.
    private var favoritesKeys = hashSetOf<Long>()
    private val deleteMediaViewModel: DeleteMediaViewModel by viewModels()
    // Used to detect a double tap: a second photo tap within 300 ms of the previous one resets the
    // zoom instead of navigating. The value is shared across pages.
    private var lastPhotoTapTime = 0L
    // Recorded on ACTION_DOWN so that the later click can tell which half of the photo was tapped.
    private var lastPhotoTapX = 0f
    // The result is handled inside lifecycleScope. The selection control is refreshed only on
    // RESULT_OK, and only after handleMovePickerResult has finished.
    private val movePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        lifecycleScope.launch {
            handleMovePickerResult(result)
            if (result.resultCode == Activity.RESULT_OK) updateViewerSelectionControl()
        }
    }
    private val playbackPrefs by lazy { ViewerPlaybackSettings.prefs(this) }
    // Reacts to any key change by recomputing the effective volume. It is registered in onCreate
    // and unregistered in onDestroy.
    private val playbackListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        exoPlayer.volume = ViewerPlaybackSettings.effectiveVolume(this)
    }
    // Receives the system's delete-consent result. On consent the view model resumes its pending
    // deletion with an indeterminate progress notification. A refusal shows the canceled
    // notification.
    private val deleteVideoForResult =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                DeleteNotificationHelper.showProgress(this, deleted = 0, total = 1, indeterminate = true)
                deleteMediaViewModel.deletePendingMedia()
            } else {
                DeleteNotificationHelper.showCanceled(this)
            }
        }
    // The grant result is ignored. Deletion of the media shown when the callback runs goes ahead
    // whether the permission was granted or denied.
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            mediaSelected?.let(::startDeleteMedia)
        }
    private var location: ViewerLocationControl? = null
    // Whatever the grant result, the location control is refreshed with force so it re-reads
    // location data.
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        location?.refresh(force = true)
    }
    // Sets the wallpaper only when the crop returned RESULT_OK, UCrop supplied an output uri and a
    // screen type was chosen. Otherwise nothing happens.
    private val requestCropImage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.let { intent ->
                UCrop.getOutput(intent)?.let { resultUri ->
                    typeScreen?.let { type -> wallpaperViewModel.setWallpaper(resultUri, type) }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getLong returns 0 for a missing key, so containsKey is checked first to keep null
        // meaning "no anchor".
        moveAnchorId = savedInstanceState
            ?.takeIf { it.containsKey("viewer.moveAnchor") }
            ?.getLong("viewer.moveAnchor")
        ViewerFavoritesActions.observeCollectionMoves(this) { updateViewerSelectionControl() }
        // Hardware volume keys adjust the media stream while this viewer is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // The content view must be set before ViewerLocationControl, which is handed
        // binding.btnMediaLocation.
        setContentView(binding.root)
        location = ViewerLocationControl(this, this, supportFragmentManager, binding.btnMediaLocation, { mediaSelected }) {
            locationPermission.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
        }
        playbackPrefs.registerOnSharedPreferenceChangeListener(playbackListener)
        // A negative stored brightness leaves the window brightness as it is. Zero or above
        // overrides it for this window only.
        ViewerPlaybackSettings.brightness(this).takeIf { it >= 0f }?.let { brightness ->
            window.attributes = window.attributes.apply { screenBrightness = brightness }
        }

        // getInt yields 0 when the key is missing, so null reaches setupRecyclerView only when
        // there is no saved state at all. The strip setup must follow this call because it reads
        // currentAdapterPosition.
        setupRecyclerView(savedInstanceState?.getInt("viewer.adapterPosition"))
        setupThumbnailStrip()
        setListeners()
        setObservers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("viewer.adapterPosition", currentAdapterPosition)
        moveAnchorId?.let { outState.putLong("viewer.moveAnchor", it) }
        super.onSaveInstanceState(outState)
    }

    // Attaches the paging layout manager with this activity as the page-change listener, then
    // picks and shows the start page.
    private fun setupRecyclerView(savedPosition: Int? = null) {
        binding.recyclerView.layoutManager = PageLayoutManager(
            layoutOrientation = RecyclerView.HORIZONTAL,
            onPageChangeListener = this,
            context = this
        )
        binding.recyclerView.adapter = adapter
        // Saved state wins. Next, EXTRA_POSITION_IS_ADAPTER means LibraryFragment.currentPosition
        // is already an adapter position. Otherwise it is a media index and is converted. For
        // example, with the extra set and currentPosition 5, page 5 opens directly.
        val startPosition = when {
            savedPosition != null -> savedPosition
            intent.getBooleanExtra(EXTRA_POSITION_IS_ADAPTER, false) -> LibraryFragment.currentPosition
            else -> adapter.getAdapterPositionForMediaIndex(LibraryFragment.currentPosition)
        }
        currentAdapterPosition = startPosition
        // Written back as an adapter position, so later readers of LibraryFragment.currentPosition
        // see the adapter numbering.
        LibraryFragment.currentPosition = startPosition
        binding.recyclerView.scrollToPosition(startPosition)
    }

    private fun setupThumbnailStrip() {
        thumbnailStripAvailable = App.showMediaViewerThumbnailStrip &&
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        thumbnailStripVisible = thumbnailStripAvailable
        // Runs even when the strip is unavailable, so that the sidebar is hidden and the pager's
        // START_OF rule is cleared.
        updateThumbnailStripVisibility()
        if (!thumbnailStripAvailable) return
        val selectedMediaPosition = adapter.getMediaIndex(currentAdapterPosition)

        thumbnailStrip.submitList(viewerMediaItems)
        // Strip positions are media indexes, so they are converted before navigating. The jump is
        // not animated.
        thumbnailStrip.onThumbnailClick = { position ->
            val adapterPosition = adapter.getAdapterPositionForMediaIndex(position.toInt())
            navigateToPosition(adapterPosition, animate = false)
        }
        thumbnailStrip.setSelectedPosition(selectedMediaPosition)
        thumbnailStrip.scrollToPosition(selectedMediaPosition)

    }

    private fun setObservers() {
        // Each emission refreshes the id set, the strip's favorite marks and the bottom favorite
        // icon.
        favoritesViewModel.favorites.observe(this) {
            favoritesKeys.clear()
            it.forEach { item -> favoritesKeys.add(item.id) }
            thumbnailStrip.setFavorites(favoritesKeys)
            setFavoriteIcon()
        }

        // A completed deletion closes the viewer. A false result only shows the canceled
        // notification.
        deleteMediaViewModel.mediaDeleted.observe(this) { deleted ->
            if (deleted) {
                DeleteNotificationHelper.showComplete(this, total = 1)
                finish()
            } else {
                DeleteNotificationHelper.showCanceled(this)
            }
        }

        // A non-null sender means the system must confirm the deletion, so its dialog is launched.
        // The result comes back to deleteVideoForResult.
        deleteMediaViewModel.permissionForDeleteMedia.observe(this) { intentSender ->
            intentSender?.let {
                deleteVideoForResult.launch(IntentSenderRequest.Builder(it).build())
            }
        }

        // Null states are ignored. On completion, the finish animation is hidden 1500 ms after it
        // starts.
        wallpaperViewModel.wallpaperState.observe(this) { state ->
            if (state == null) return@observe
            when (state) {
                WallpaperState.ON_START -> {
                    binding.animLoading.isVisible = true
                    binding.animLoading.playAnimation()
                }
                WallpaperState.ON_COMPLETE -> {
                    binding.animLoading.cancelAnimation()
                    binding.animLoading.isVisible = false
                    binding.animFinish.isVisible = true
                    binding.animFinish.playAnimation()
                    binding.animFinish.postDelayed({ binding.animFinish.isVisible = false }, 1500)
                }
                WallpaperState.ON_ERROR -> {
                    showMessage("Error on change wallpaper...")
                    binding.animLoading.cancelAnimation()
                    binding.animLoading.isVisible = false
                }
            }
        }
    }

    // Returns true when deletion may start now. A false return means the permission dialog was
    // launched and deletion continues in notificationPermissionLauncher's callback. Below API 33
    // no runtime permission is required.
    private fun requestNotificationPermissionIfNeeded(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
        ) return true
        notificationPermissionLauncher.launch(permission)
        return false
    }

    private fun startDeleteMedia(mediaItem: MediaItemObj) {
        DeleteNotificationHelper.showProgress(this, deleted = 0, total = 1, indeterminate = true)
        deleteMediaViewModel.deleteMedia(mediaItem)
    }

    private fun getFromFavorites(): Boolean =
        intent.getBooleanExtra("viewer.fromFavorites", false)

    // Offers, in order, the viewer list, the library items, the recycle-bin items and the
    // cross-album selection as lookup sources. Selected ids are stored as strings, so any that
    // fail toLongOrNull are dropped before matching by id.
    private fun selectedForMove(): List<MediaItemObj> {
        val libraryViewModel = (application as App).libraryViewModel
        return ViewerMoveSelection.resolveSources(
            sources = sequence {
                yield(viewerMediaItems)
                yield(libraryViewModel.mediaItems.value.orEmpty())
                yield(libraryViewModel.recycleBinItems.value.orEmpty())
                yield(CrossAlbumSelection.selected(viewerMediaItems))
            },
            current = mediaSelected,
            multi = App.viewerMultiSelectActive,
            selected = App.viewerSelectedMediaIds.mapNotNullTo(mutableSetOf()) { it.toLongOrNull() },
            key = MediaItemObj::id
        )
    }

    // An empty target list launches nothing. Targets travel through App.pendingMoveItems rather
    // than the intent, and the copy button reuses this path with copyMode true.
    private fun moveViewerFiles(copyMode: Boolean = false) {
        val targets = selectedForMove()
        if (targets.isEmpty()) return
        moveAnchorId = mediaSelected?.id
        App.pendingMoveItems = targets
        movePickerLauncher.launch(
            Intent(this, MovePickerActivity::class.java)
                .putExtra("app.iso.gk.START_MOVE_MODE", true)
                .putExtra("app.iso.gk.MOVE_PICKER", true)
                .putExtra("app.iso.gk.COPY_MODE", copyMode)
        )
    }

    private fun setListeners() {
        // Clamps at the first page instead of wrapping as navigateByDirection may. From page 0 the
        // target equals the current page, so nothing happens.
        binding.btnLegacyPrevious.setOnClickListener {
            navigateToPosition((currentAdapterPosition - 1).coerceAtLeast(0), animate = false)
        }

        // Gives the playback-mode control a way to advance to the next video in the list.
        ViewerPlaybackModeControl(this, binding.btnPlaybackMode, exoPlayer) {
            navigateToNextVideo()
        }

        // The sheet's options depend on whether the current item is a video, whether the viewer
        // was opened from favorites, and whether the item is in the recycle bin.
        binding.btnMoreActions.setOnClickListener {
            ViewerActionsSheet.show(
                manager = supportFragmentManager,
                isVideo = mediaSelected?.isVideo == true,
                fromFavorites = getFromFavorites(),
                recycled = mediaSelected?.let(RecycleBinUtil::isRecycleBinMedia) == true
            ) { id ->
                when (id) {
                    R.id.btnMultiSelect -> binding.btnMultiSelect.performClick()
                    R.id.btnMove -> moveViewerFiles()
                    R.id.btnCopy -> binding.btnCopy.performClick()
                    R.id.btnShare -> binding.btnShare.performClick()
                    R.id.btnSetAsWallpaper -> onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.SET_AS_WALLPAPER)
                    R.id.btnDetails -> binding.btnDetails.performClick()
                    R.id.actionRename -> ViewerFavoritesActions.rename(this, selectedForMove())
                }
            }
        }

        binding.btnFinish.setOnClickListener { finish() }

        ViewerSelectionBack.install(this)

        // Clears the cross-album selection and redraws the selection controls.
        binding.btnCancelSelection.setOnClickListener {
            CrossAlbumSelection.clear()
            updateViewerSelectionControl()
        }

        binding.btnMultiSelectCurrent.setOnClickListener { toggleCurrentMediaSelection() }

        binding.btnRestore.setOnClickListener {
            restoreCurrentMedia()
        }

        // This button has two roles: restore for recycle-bin media, favorite toggle for everything
        // else. setFavoriteIcon draws the matching icon.
        binding.btnRestoreBottom.setOnClickListener {
            mediaSelected?.let { media ->
                if (RecycleBinUtil.isRecycleBinMedia(media)) restoreCurrentMedia()
                else favoritesViewModel.toggleFavorite(media)
            }
        }

        binding.btnShare.setOnClickListener {
            mediaSelected?.let { shareMedia(it) }
        }

        binding.btnCopy.setOnClickListener { moveViewerFiles(copyMode = true) }

        binding.btnMove.setOnClickListener {
            // When opened from favorites, moving means choosing a collection rather than a folder.
            if (getFromFavorites()) ViewerFavoritesActions.chooseCollection(this, selectedForMove())
            else moveViewerFiles()
        }

        // Ordinary media goes straight to deletion. Recycle-bin media first needs the
        // permanent-delete confirmation. In both cases a pending notification permission defers
        // the start to the permission callback.
        binding.btnDelete.setOnClickListener {
            val media = mediaSelected ?: return@setOnClickListener
            if (!RecycleBinUtil.isRecycleBinMedia(media)) {
                if (requestNotificationPermissionIfNeeded()) {
                    startDeleteMedia(media)
                }
                return@setOnClickListener
            }
            showPermanentMediaDeleteDialog(media, this) {
                if (requestNotificationPermissionIfNeeded()) {
                    startDeleteMedia(media)
                }
            }
        }

        binding.btnSplitScreen.setOnClickListener { openAlbumsInSplitScreen() }

        binding.thumbnailStripHeader.setOnToggle {
            toggleThumbnailStrip()
        }

        binding.btnToggleChrome.setOnClickListener { toggleMediaChrome() }

        binding.btnDetails.setOnClickListener {
            onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.DETAILS)
        }

        binding.btnMultiSelect.setOnClickListener {
            onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.MULTI_SELECT)
        }

        binding.btnMenu.setOnClickListener { binding.btnMoreActions.performClick() }

        // Chooses the video or photo editor by media type and passes the media under "MediaKey".
        binding.btnEdit.setOnClickListener {
            mediaSelected?.let {
                val activityClass = if (it.isVideo) VideoEditActivity::class.java
                else PhotoEditActivity::class.java
                startActivity(Intent(this, activityClass).putExtra("MediaKey", it))
            }
        }

        // Registered here and removed in onDestroy before the player is released.
        exoPlayer.addListener(this)
    }

    // Finds the current media in the viewer list by id (-1 if absent) and asks ViewerPlaybackMode
    // for the next video index among the isVideo flags. A null answer returns false. Otherwise the
    // media index is converted to an adapter position, and a video target there makes
    // navigateToPosition hand off to the player.
    private fun navigateToNextVideo(): Boolean {
        val mediaList = viewerMediaItems
        val current = mediaList.indexOfFirst { it.id == mediaSelected?.id }
        val next = ViewerPlaybackMode.nextVideo(current, mediaList.map { it.isVideo }) ?: return false
        navigateToPosition(adapter.getAdapterPositionForMediaIndex(next), animate = false)
        return true
    }

    // The order of checks matters: selection-back mouse handling first, then wheel scrolling over
    // the thumbnail strip. Scrolls over either toolbar go to normal dispatch so those controls can
    // scroll. Only the remaining wheel events page the viewer.
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (ViewerSelectionBack.mouse(this, event)) return true
        if (ThumbnailWheelScroll.handle(event, binding.recyclerViewThumbnailStrip)) return true
        if (event.actionMasked == MotionEvent.ACTION_SCROLL &&
            ViewerMouseArea.overControls(event, binding.topToolbar, binding.bottomToolbar)
        ) return super.dispatchGenericMotionEvent(event)
        if (handleMouseWheelNavigation(event)) return true
        return super.dispatchGenericMotionEvent(event)
    }

    private fun handleMouseWheelNavigation(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return false

        val verticalScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val horizontalScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        // The larger axis wins, and ties go to vertical. For example, vertical -1.0 with
        // horizontal 0.2 gives a delta of 1.0, which moves to the next page.
        val wheelDelta = if (abs(verticalScroll) >= abs(horizontalScroll)) {
            // Vertical wheel down advances to the next image; horizontal right scroll does too.
            -verticalScroll
        } else horizontalScroll

        // Deltas under 0.01 are left for normal dispatch.
        if (abs(wheelDelta) < MOUSE_WHEEL_MIN_DELTA) return false
        val now = SystemClock.elapsedRealtime()
        // Events within 180 ms of the last wheel navigation are consumed without moving, so one
        // fast wheel spin advances a single page per interval.
        if (now - lastMouseWheelNavigationTime < MOUSE_WHEEL_NAVIGATION_INTERVAL_MS) return true
        lastMouseWheelNavigationTime = now
        navigateByDirection(if (wheelDelta > 0f) 1 else -1, animate = false)
        return true
    }

    private var lastMouseWheelNavigationTime = 0L

    // ViewerLoopNavigation maps the requested position into range, or returns null to stay put. A
    // move is animated only when the mapped target equals the request. When the target differs,
    // such as a wrap past either end, it jumps without animation.
    private fun navigateByDirection(direction: Int, animate: Boolean = true) {
        val itemCount = adapter.itemCount
        if (itemCount == 0) return
        val requested = currentAdapterPosition + direction
        val target = ViewerLoopNavigation.position(requested, itemCount) ?: return
        navigateToPosition(target, animate = animate && requested == target)
    }

    // Clamps into range and ignores the current page. A video target finishes this activity
    // through openVideoPlayer without updating currentAdapterPosition.
    internal fun navigateToPosition(position: Int, animate: Boolean = true) {
        val itemCount = adapter.itemCount
        if (itemCount == 0) return
        val target = position.coerceIn(0, itemCount - 1)
        if (target == currentAdapterPosition) return
        val targetMedia = adapter.getMedia(target)
        if (targetMedia?.isVideo == true) {
            openVideoPlayer(target)
            return
        }

        currentAdapterPosition = target
        exoPlayer.pause()
        // A smooth scroll relies on the layout manager's page callback to refresh the page. A
        // direct scroll posts playCurrentVideo so that it runs after layout, when
        // findViewByPosition can return the target view.
        if (animate) {
            binding.recyclerView.smoothScrollToPosition(target)
        } else {
            binding.recyclerView.scrollToPosition(target)
            binding.recyclerView.post { playCurrentVideo(target) }
        }
    }

    // Once the player is ready, the card's thumbnail image is hidden so the video surface shows
    // through.
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        if (playbackState == Player.STATE_READY) {
            currentGalleryPagerBinding?.thumbnail?.isVisible = false
        }
    }

    // Covers the first page being attached, when no page-change callback has run yet.
    override fun onPageAttached() {
        playCurrentVideo(currentAdapterPosition)
    }

    // MediaArrivals and QuickTapNfc are notified after playCurrentVideo has tried to update
    // mediaSelected for this page.
    override fun onPageSelected(position: Int, isBottom: Boolean) {
        currentAdapterPosition = position
        playCurrentVideo(position)
        mediaSelected?.let { MediaArrivals.get(this).viewed(it) }
        QuickTapNfc.changed(this)
    }

    override fun onResume() {
        super.onResume()
        // Playback restarts from the beginning, because onStop stopped the player and playVideo
        // seeks to 0.
        if (mediaSelected?.isVideo == true) playVideo()
        setFavoriteIcon()
    }

    override fun onPause() {
        super.onPause()
        exoPlayer.pause()
    }

    override fun onStop() {
        super.onStop()
        exoPlayer.stop()
    }

    override fun onDestroy() {
        // Unregistered before super so the preference listener never outlives the activity.
        playbackPrefs.unregisterOnSharedPreferenceChangeListener(playbackListener)
        super.onDestroy()
        // A normal exit resets the shared start position and the strip flag. A handoff keeps them
        // for VideoPlayerActivity.
        if (!handingOffToVideoPlayer) {
            LibraryFragment.currentPosition = 0
            App.showMediaViewerThumbnailStrip = false
        }
        exoPlayer.removeListener(this)
        exoPlayer.release()
    }

    // The first half always refreshes the shared UI for the media at this position. If that
    // position is already the playing one, the method stops there.
    private fun playCurrentVideo(position: Int) {
        val mediaItem = adapter.getMedia(position) ?: return
        mediaSelected = mediaItem
        location?.refresh()
        setFavoriteIcon()
        updateMediaTitle()
        updateThumbnailStripSelection(position)
        updateMediaChromeVisibility()
        updateViewerSelectionControl()

        if (position == currentPlayPosition && exoPlayer.isPlaying) return

        currentAdapterPosition = position
        val layoutManager = binding.recyclerView.layoutManager ?: return
        // If the page view isn't laid out yet, it returns here, and the posted call or
        // onPageAttached runs it again once the view exists.
        val view = layoutManager.findViewByPosition(position) ?: return
        val galleryBinding = CardGalleryPagerBinding.bind(view)
        currentGalleryPagerBinding = galleryBinding
        currentPlayPosition = position

        // A video hands off to the player activity, which finishes this one. A photo gets tap
        // navigation and keeps the player paused.
        mediaSelected?.let {
            if (it.isVideo) {
                exoPlayer.pause()
                openVideoPlayer(position)
            } else {
                setupPhotoTapNavigation(galleryBinding)
                exoPlayer.pause()
            }
        }
    }

    // The touch listener returns false so the click listener still receives the tap.
    private fun setupPhotoTapNavigation(galleryBinding: CardGalleryPagerBinding) {
        galleryBinding.thumbnail.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) lastPhotoTapX = event.x
            false
        }
        galleryBinding.thumbnail.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // A second tap within 300 ms resets the zoom to 1 with animation, and clearing the
            // time keeps a third quick tap from also counting as a double tap.
            if (now - lastPhotoTapTime < 300L) {
                lastPhotoTapTime = 0L
                galleryBinding.thumbnail.engine.zoomTo(1f, true)
                return@setOnClickListener
            }
            lastPhotoTapTime = now
            // The left half goes back and the right half goes forward. For example, on a
            // 1080-pixel-wide view a tap at x 400 is below 540, so the direction is -1.
            val direction = if (lastPhotoTapX < galleryBinding.thumbnail.width / 2f) -1 else 1
            navigateFromTap(direction)
        }
    }

    private fun navigateFromTap(direction: Int) {
        navigateByDirection(direction)
    }

    // Writes the viewer list and this adapter position back to the statics and sets
    // EXTRA_POSITION_IS_ADAPTER so the position is read as an adapter position. The handoff flag
    // keeps onDestroy from clearing those statics.
    private fun openVideoPlayer(position: Int) {
        handingOffToVideoPlayer = true
        App.mediaItems = viewerMediaItems
        LibraryFragment.currentPosition = position
        startActivity(
            Intent(this, VideoPlayerActivity::class.java)
                .putExtra(EXTRA_POSITION_IS_ADAPTER, true)
        )
        finish()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupVideoTapGestures(galleryBinding: CardGalleryPagerBinding) {
        // A confirmed single tap toggles the chrome, and a double tap toggles playback of the
        // given card.
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                toggleMediaChrome()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                toggleVideoPlayback(galleryBinding)
                return true
            }
        })

        // The listener always returns true, so the player views' own click handling never runs.
        // The gesture detector alone decides what each touch does.
        val touchListener = View.OnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        galleryBinding.mediaPlayer.isClickable = true
        galleryBinding.mediaPlayer.setOnClickListener(null)
        galleryBinding.mediaPlayer.setOnTouchListener(touchListener)
        playerView.setOnTouchListener(touchListener)
    }

    private fun toggleMediaChrome() {
        mediaChromeVisible = !mediaChromeVisible
        updateMediaChromeVisibility()
        updateVideoControlsVisibility()
    }

    // The top menu and top restore button are always hidden, while the bottom restore/favorite
    // button is always shown. The edit group and split-screen button are hidden for recycle-bin
    // media, and the bottom toolbar needs a selected media. The chrome toggle button's icon is
    // updated even though it stays hidden.
    private fun updateMediaChromeVisibility() {
        val isVideo = mediaSelected?.isVideo == true
        binding.btnEdit.setImageResource(
            if (isVideo) R.drawable.ic_edit_video else R.drawable.ic_edit_photo
        )
        binding.btnEdit.contentDescription = getString(
            if (isVideo) R.string.selection_edit_video else R.string.selection_edit_photo
        )
        binding.topToolbar.setControlVisibility(binding.btnMenu, View.GONE)
        val inRecycleBin = mediaSelected?.let(RecycleBinUtil::isRecycleBinMedia) == true
        binding.topToolbar.setControlVisibility(binding.btnRestore, View.GONE)
        binding.btnRestoreBottom.isVisible = true
        (binding.btnEdit.parent as View).isVisible = !inRecycleBin
        binding.topToolbar.isVisible = mediaChromeVisible
        binding.bottomToolbar.isVisible = mediaChromeVisible && mediaSelected != null
        binding.legacyPlaybackControls.isVisible =
            mediaChromeVisible && mediaSelected?.isVideo == true
        binding.btnSplitScreen.isVisible = mediaChromeVisible && mediaSelected != null && !inRecycleBin
        binding.btnToggleChrome.isVisible = false
        binding.btnToggleChrome.setImageResource(
            if (mediaChromeVisible) R.drawable.ic_arrow_down else R.drawable.ic_arrow_up
        )
        binding.btnToggleChrome.setBackgroundResource(
            if (mediaChromeVisible) R.color.bg_media_toolbar else android.R.color.transparent
        )
    }

    // The card's video controls layout may be absent, in which case nothing changes.
    private fun updateVideoControlsVisibility() {
        val galleryBinding = currentGalleryPagerBinding ?: return
        galleryBinding.layoutControlsVideo?.isVisible =
            mediaChromeVisible && mediaSelected?.isVideo == true
    }

    private fun beginViewerMultiSelect() {
        App.viewerMultiSelectActive = true
        // The current item becomes the first selected id, stored as its string form.
        mediaSelected?.let { App.viewerSelectedMediaIds.add(it.id.toString()) }
        updateViewerSelectionControl()
    }

    private fun toggleCurrentMediaSelection() {
        App.viewerMultiSelectActive = true
        val id = mediaSelected?.id?.toString() ?: return
        // remove returns false when the id was not selected, and only then is it added. For
        // example, toggling id 42 twice leaves the set as it started.
        if (!App.viewerSelectedMediaIds.remove(id)) App.viewerSelectedMediaIds.add(id)
        updateViewerSelectionControl()
    }

    private fun updateViewerSelectionControl() {
        val count = App.viewerSelectedMediaIds.size
        binding.moveSelectionCount.text = count.toString()
        binding.moveSelectionCount.isVisible = App.viewerMultiSelectActive
        // The move button is disabled only while multi-select is active with nothing selected.
        binding.btnMove.isEnabled = !App.viewerMultiSelectActive || count > 0
        binding.btnMove.setImageResource(
            if (getFromFavorites()) R.drawable.ic_favorite_collections
            else R.drawable.ic_viewer_move
        )
        // From favorites, the description is the collection label plus a count suffix in
        // multi-select. For example, three selected gives the label followed by " (3)".
        binding.btnMove.contentDescription = if (getFromFavorites()) {
            getString(R.string.move_to_collection) +
                if (App.viewerMultiSelectActive) " ($count)" else ""
        } else if (App.viewerMultiSelectActive) {
            getString(R.string.move_selected_count, count)
        } else {
            getString(R.string.move)
        }
        TooltipCompat.setTooltipText(binding.btnMove, binding.btnMove.contentDescription)
        // Selection cancel and per-item check buttons appear only in multi-select with a media
        // shown.
        val visible = App.viewerMultiSelectActive && mediaSelected != null
        binding.topToolbar.setControlVisibility(
            binding.btnCancelSelection,
            if (visible) View.VISIBLE else View.GONE
        )
        binding.topToolbar.setControlVisibility(
            binding.btnMultiSelectCurrent,
            if (visible) View.VISIBLE else View.GONE
        )
        binding.btnMultiSelectCurrent.isChecked =
            mediaSelected?.id?.toString()?.let(App.viewerSelectedMediaIds::contains) == true
    }

    // Uses the same handoff as openVideoPlayer, but with the current page and the
    // viewer.openBrowser flag for the player activity.
    private fun openAlbumsInSplitScreen() {
        handingOffToVideoPlayer = true
        App.mediaItems = viewerMediaItems
        LibraryFragment.currentPosition = currentAdapterPosition
        startActivity(
            Intent(this, VideoPlayerActivity::class.java)
                .putExtra(EXTRA_POSITION_IS_ADAPTER, true)
                .putExtra("viewer.openBrowser", true)
        )
        finish()
    }

    // The selection mark is kept current even while the strip is collapsed, but the strip scrolls
    // only while it is visible.
    private fun updateThumbnailStripSelection(position: Int) {
        if (!thumbnailStripAvailable) return
        val mediaPosition = adapter.getMediaIndex(position)
        thumbnailStrip.setSelectedPosition(mediaPosition)
        if (thumbnailStripVisible) binding.recyclerViewThumbnailStrip.scrollToPosition(mediaPosition)
    }

    internal fun toggleThumbnailStrip() {
        if (!thumbnailStripAvailable) return
        thumbnailStripVisible = !thumbnailStripVisible
        updateThumbnailStripVisibility()
    }

    // The sidebar stays visible whenever the strip is available, and collapses to the header width
    // when hidden. The pager and top toolbar end at the sidebar only while the strip is expanded.
    // The rule is removed first so that in the collapsed state they span the full width.
    private fun updateThumbnailStripVisibility() {
        val shouldShow = thumbnailStripAvailable && thumbnailStripVisible
        val (expandedWidth, collapsedWidth) = thumbnailWidths
        val stripWidth = if (shouldShow) expandedWidth else collapsedWidth
        binding.thumbnailSidebar.sizeTo(stripWidth, shouldShow)
        binding.thumbnailSidebar.isVisible = thumbnailStripAvailable
        binding.thumbnailStripHeader.render(shouldShow)
        binding.thumbnailStripHeader.isVisible = binding.thumbnailSidebar.isVisible
        binding.thumbnailStripHeader.setBackgroundResource(
            if (shouldShow) R.color.bg_media_toolbar else android.R.color.transparent
        )
        binding.recyclerViewThumbnailStrip.isVisible = shouldShow
        listOf(binding.recyclerView, binding.topToolbar).forEach { view ->
            view.updateLayoutParams<RelativeLayout.LayoutParams> {
                removeRule(RelativeLayout.START_OF)
                if (shouldShow) addRule(RelativeLayout.START_OF, R.id.thumbnailSidebar)
            }
        }
    }

    // The name falls back from nameRaw to a non-blank mimeType to name. The metadata is the folder
    // path, else the folder name, else the unknown label, followed by three spaces and the
    // formatted size.
    private fun updateMediaTitle() {
        val media = mediaSelected ?: return
        binding.layoutMediaTitle.bind(
            name = media.nameRaw ?: media.mimeType?.takeIf { it.isNotBlank() } ?: media.name,
            metadata = "${media.folderPath ?: media.folderName ?: getString(R.string.unknown)}" +
                "   ${media.size.getSize(this)}"
        )
    }

    // The play button is shown exactly while playback is paused.
    private fun toggleVideoPlayback(galleryBinding: CardGalleryPagerBinding) {
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
            galleryBinding.btnPlay.isVisible = true
        } else {
            exoPlayer.play()
            galleryBinding.btnPlay.isVisible = false
        }
    }

    // Recycle-bin media never shows as a selected favorite. The undo icon is set after
    // showFavorite so it replaces the favorite icon drawn there.
    private fun setFavoriteIcon() {
        val media = mediaSelected ?: return
        val inRecycleBin = RecycleBinUtil.isRecycleBinMedia(media)
        binding.btnRestoreBottom.showFavorite(
            selected = !inRecycleBin && favoritesKeys.contains(media.id),
            unselectedIcon = R.drawable.ic_viewer_favorite
        )
        if (inRecycleBin) binding.btnRestoreBottom.setImageResource(R.drawable.ic_undo)
        binding.btnRestoreBottom.contentDescription =
            getString(if (inRecycleBin) R.string.restore else R.string.favorites)
    }

    // Android views can have only one parent, so the shared playerView is removed from any current
    // parent before being added at index 0, behind the root's other children.
    private fun dettachParentView(rootView: ViewGroup) {
        playerView.parent?.let { (it as ViewGroup).removeView(playerView) }
        rootView.addView(playerView, 0)
    }

    // Needs both a selected media and its uri. A mime type is set only when MediaTypeSupport
    // returns one. playWhenReady, the seek to 0 and prepare together start playback from the
    // beginning once loading finishes.
    private fun playVideo() {
        val media = mediaSelected ?: return
        val source = media.uri ?: return
        exoPlayer.apply {
            setMediaItem(
                MediaItem.Builder()
                    .setUri(source)
                    .apply {
                        MediaTypeSupport.playbackMimeType(media.mimeType, media.nameRaw)
                            ?.let(::setMimeType)
                    }
                    .build()
            )
            playWhenReady = true
            seekTo(0, 0)
            prepare()
        }
    }

    override fun onMediaMenuBtnClicked(mediaMenuAction: MediaOffCanvas.MediaMenuAction) {
        when (mediaMenuAction) {
            // The wallpaper sheet opens only for non-video media.
            MediaOffCanvas.MediaMenuAction.SET_AS_WALLPAPER -> mediaSelected?.let { media ->
                if (!media.isVideo) {
                    SetWallpaperImageBottomSheet(this).show(supportFragmentManager, "wallaper")
                }
            }
            MediaOffCanvas.MediaMenuAction.DETAILS -> mediaSelected?.let {
                startActivity(Intent(this, DetailsMediaActivity::class.java).putExtra("MediaKey", it))
            }
            MediaOffCanvas.MediaMenuAction.MULTI_SELECT -> beginViewerMultiSelect()
        }
    }

    // Remembers the chosen screen before launching the crop, since requestCropImage reads it when
    // the result returns.
    override fun onSetWallpaperBtnClicked(typeScreen: SetWallpaperImageBottomSheet.TypeScreen) {
        val media = mediaSelected ?: return
        this.typeScreen = typeScreen
        requestCropImage.launch(getCropIntent(media.uri!!, true))
    }

    // Re-enables pager layout when the zoom engine goes idle.
    override fun onIdle(engine: ZoomEngine) {
        binding.recyclerView.suppressLayout(false)
    }

    override fun onUpdate(engine: ZoomEngine, matrix: Matrix) {
        // While panX is negative, pager layout is suppressed so the pan does not move the pager.
        // onIdle releases it.
        if (engine.panX < 0) binding.recyclerView.suppressLayout(true)
    }

    /**
     * Restores the selected media from the recycle bin.
     */
    private fun restoreCurrentMedia() {
        val media = mediaSelected ?: return
        // Media outside the recycle bin is ignored.
        if (!RecycleBinUtil.isRecycleBinMedia(media)) return

        lifecycleScope.launch {
            // Both restore buttons are disabled for the duration, so repeated taps cannot start
            // another restore while this one runs.
            binding.btnRestore.isEnabled = false
            binding.btnRestoreBottom.isEnabled = false
            // The restore runs on the IO dispatcher and reports its outcome as a Result.
            val result = withContext(Dispatchers.IO) {
                restoreCurrentMediaResult(media)
            }
            // A failure or a false result shows the exception's message, or the unknown label when
            // there is none.
            val restored = result.getOrDefault(false)
            if (restored) {
                DuplicateScanCompletion.success(getString(R.string.restored))
            } else {
                showMessage(result.exceptionOrNull()?.message
                    ?: getString(R.string.unknown))
            }

            // On success the library view model drops and reconciles the item before the viewer
            // closes. On failure both buttons are enabled again.
            if (restored) {
                (application as App).libraryViewModel.apply {
                    removeMediaItems(listOf(media)); reconcileMediaChanges(listOf(media))
                }
                finish()
            } else {
                binding.btnRestore.isEnabled = true
                binding.btnRestoreBottom.isEnabled = true
            }
        }
    }
}
