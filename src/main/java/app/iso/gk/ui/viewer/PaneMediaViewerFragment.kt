/*
 * Drives one viewer pane: it holds a list of media items and an index, and go() is the one path
 * that loads the item at a position, into an ExoPlayer for a video or into the photo view
 * otherwise, and then redraws the toolbars. Buttons, taps, mouse wheel events, the thumbnail strip
 * and the actions sheet all end in step, go, a seek or an action on currentItem. The role argument
 * decides where the list comes from and whether the index is written back to the shared
 * ViewerPaneState. The player lives from onViewCreated to onDestroyView, and a 250 ms ticker runs
 * while resumed to keep the seek bar, time labels and A-B loop current. Deletions and restores end
 * in removeItems, which keeps the shown item in place or moves on to the next one.
 */
package app.iso.gk.ui.viewer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.BundleCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.R
import app.iso.gk.databinding.ActivityVideoPlayerBinding
import app.iso.gk.main.App
import app.iso.gk.model.MEDIA_KEY
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.offcanvas.ViewerActionsSheet
import app.iso.gk.ui.offcanvas.ViewerControlsSheet
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DeleteNotificationHelper
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaTypeSupport
import app.iso.gk.utils.PlaybackControlsAutoHide
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.VideoResumePosition
import app.iso.gk.utils.ViewerAbTimeControls
import app.iso.gk.utils.ViewerActionRowAlignment
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.ViewerLoopNavigation
import app.iso.gk.utils.ViewerMediaPin
import app.iso.gk.utils.ViewerPlaybackAlignment
import app.iso.gk.utils.ViewerPlaybackMode
import app.iso.gk.utils.ViewerPlaybackModeControl
import app.iso.gk.utils.ViewerPlaybackSettings
import app.iso.gk.utils.ViewerTimeActions
import app.iso.gk.utils.ViewerTripleTap
import app.iso.gk.utils.getSize
import app.iso.gk.utils.setPreviewImage
import app.iso.gk.utils.shareMedia
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showPermanentMediaDeleteDialog
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.FavoritesViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One media viewer pane laid out by activity_video_player: photos zoom, videos play with a seek
 * bar, A-B loop and playback mode, and the toolbars act on the shown item. Taps on the side zones
 * step through the list; the middle zone shows or hides the controls.
 *
 * The pane shows the split viewer's main list (role "left"), the right pane's list (the nav
 * destination, role "right"), both kept in [ViewerPaneState], or one item of its arguments.
 */
@AndroidEntryPoint(Fragment::class)
class PaneMediaViewerFragment : Hilt_PaneMediaViewerFragment(), Player.Listener,
    ViewerActionsSheet.Host, ViewerControlsSheet.Host {

    /**
     * Set in onCreateView and cleared in onDestroyView; every render method returns early while it
     * is null, so late callbacks do nothing once the view is gone.
     */
    internal var ui: ActivityVideoPlayerBinding? = null
    /**
     * Scoped to the activity rather than the fragment, so both panes of the split viewer read and
     * write the same lists and positions.
     */
    private val pane by lazy { ViewModelProvider(requireActivity())[ViewerPaneState::class.java] }
    private val favorites: FavoritesViewModel by viewModels()
    private val deletion: DeleteMediaViewModel by viewModels()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null outside the view's lifetime; every method that uses it returns early then.
     */
    private var player: ExoPlayer? = null
    private var items = mutableListOf<MediaItemObj>()
    /**
     * Can point past the end while the list is empty, which is why currentItem uses getOrNull.
     */
    private var index = 0
    /**
     * Filled by the favorites observer and read by renderFavorite to set the heart button.
     */
    private var favoriteIds = emptySet<Long>()
    /**
     * Hides or shows the toolbars as a whole; the video rows additionally need
     * videoControlsVisible.
     */
    private var chromeVisible = true
    private var videoControlsVisible = true
    /**
     * True while the seek bar is dragged, so the ticker does not overwrite the thumb or position
     * label under the finger.
     */
    private var scrubbing = false
    /**
     * A and B points in ms, either may be unset; go() clears both so a loop never carries over to
     * the next item.
     */
    private var abRange: Pair<Long?, Long?> = null to null
    private var mediaPin: ViewerMediaPin? = null
    private var location: ViewerLocationControl? = null
    private var playbackMode: ViewerPlaybackModeControl? = null
    private var autoHide: PlaybackControlsAutoHide? = null
    /**
     * elapsedRealtime of the last wheel step, for the 180 ms throttle in handleMouseWheel.
     */
    private var lastWheelAt = 0L
    private val resumePositions by lazy { VideoResumePosition(requireContext()) }
    /**
     * Reposts itself every 250 ms; onResume posts it and onPause and onDestroyView remove it, so
     * it only runs while the pane is resumed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 250L)
        }
    }
    /**
     * Reacts to any key changing in the playback prefs by reapplying the mute state and volume to
     * the player and the mute button.
     */
    private val playbackListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        player?.let { ViewerMusicBridge.setMuted(it, ViewerPlaybackSettings.muted(requireContext()), ViewerPlaybackSettings.effectiveVolume(requireContext())) }
        ui?.btnMute?.bindMute(ViewerPlaybackSettings.muted(requireContext()))
    }

    /**
     * With no arguments at all the pane behaves as the right pane.
     */
    private val role get() = arguments?.getString(ARG_ROLE) ?: ROLE_RIGHT

    /** The item on screen, or null while the list is empty. */
    val currentItem: MediaItemObj? get() = items.getOrNull(index)

    /** The list this pane steps through. */
    val queue: List<MediaItemObj> get() = items.toList()

    /**
     * Result of the system delete consent dialog: only RESULT_OK lets the view model finish the
     * pending deletion.
     */
    private val deleteConsent = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) deletion.deletePendingMedia()
        else DeleteNotificationHelper.showCanceled(requireContext())
    }
    /**
     * Refreshes the location button with force whatever the user answered.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        location?.refresh(force = true)
    }
    private val movePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) lifecycleScope.launch { MoveResultRemoval(result, this@PaneMediaViewerFragment)() }
    }

    /**
     * Only inflates the layout and installs its parts; the player, listeners and content wait for
     * onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = ActivityVideoPlayerBinding.inflate(inflater, container, false)
        ui = b
        b.topToolbar.install(b.layoutMediaTitle)
        b.bottomToolbar.install(0, false)
        b.thumbnailSidebar.install(b.thumbnailStripHeader, b.recyclerViewThumbnailStrip, true)
        b.centerPlaybackControls.installTransport(false)
        b.videoControlsToolbar.installTimeline()
        b.playbackOptions.installOptions()
        b.installMediaLayers()
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = ui ?: return
        val context = requireContext()
        // Stored in the field at once so later steps and callbacks can reach it.
        val exo = DecoderResources.createPlayer(context).also { player = it }
        exo.addListener(this)
        b.playerView.useController = false
        b.playerView.player = exo
        // Passes whether this is the right pane.
        ViewerMusicBridge.attachVideo(exo, context, role == ROLE_RIGHT)
        ViewerMusicBridge.setMuted(exo, ViewerPlaybackSettings.muted(context), ViewerPlaybackSettings.effectiveVolume(context))
        // Unregistered again in onDestroyView.
        ViewerPlaybackSettings.prefs(context).registerOnSharedPreferenceChangeListener(playbackListener)
        ViewerActionRowAlignment(viewLifecycleOwner, b)
        ViewerPlaybackAlignment(viewLifecycleOwner, b)
        // The key is 0 when nothing is shown; trim opens the editor with the A and B points as the
        // trim range.
        ViewerAbTimeControls(
            viewLifecycleOwner, b, exo,
            key = { currentItem?.id ?: 0L },
            range = { abRange },
            trim = { start, end -> currentItem?.let { openEditor(it, start, end) } },
            setRange = { start, end -> abRange = start to end },
        )
        // The callback is nextVideo, which returns false when no later video exists.
        playbackMode = ViewerPlaybackModeControl(viewLifecycleOwner, b.btnPlaybackMode, exo) { nextVideo() }
        mediaPin = ViewerMediaPin(b.btnPinMedia) { currentItem }
        // The visibility callback goes through shown() so the toolbar cell is hidden along with
        // the button.
        location = ViewerLocationControl(viewLifecycleOwner, context, childFragmentManager, b.btnMediaLocation, { currentItem },
            { shown(b.btnMediaLocation, it == View.VISIBLE) }) {
            locationPermission.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
        }
        bindControls(b)
        // The hide callback only acts while the chrome is visible and the show callback only while
        // it is hidden, which turns the toggle into a setter; the last lambda is true for photos
        // and when nothing is shown.
        autoHide = PlaybackControlsAutoHide(requireActivity(), { if (chromeVisible) toggleChrome() }, { if (!chromeVisible) toggleChrome() }) {
            currentItem?.isVideo != true
        }
        // Each update rebuilds the id set and repaints both the strip's marks and the heart
        // button.
        favorites.favorites.observe(viewLifecycleOwner) { list ->
            favoriteIds = list.mapTo(HashSet()) { it.id }
            b.recyclerViewThumbnailStrip.setFavorites(favoriteIds)
            renderFavorite()
        }
        deletion.permissionForDeleteMedia.observe(viewLifecycleOwner) { sender ->
            sender?.let { deleteConsent.launch(IntentSenderRequest.Builder(it).build()) }
        }
        // Each event is a single item, hence a completion count of 1.
        deletion.mediaItemDeleted.observe(viewLifecycleOwner) { deleted ->
            deleted ?: return@observe
            DeleteNotificationHelper.showComplete(context, 1)
            removeItems(setOf(deleted.id))
        }
        // Null on first creation, so the pane's stored position is used; after recreation the
        // saved index wins.
        val start = savedInstanceState?.getInt(STATE_INDEX)
        when (role) {
            // The left pane shows the shared viewer list, or nothing when it was never set.
            ROLE_LEFT -> show(pane.viewerItems.orEmpty(), start ?: pane.position)
            // A single pane shows only the item from its arguments, or an empty list when none was
            // passed.
            ROLE_SINGLE -> show(listOfNotNull(arguments?.let { BundleCompat.getParcelable(it, MEDIA_KEY, MediaItemObj::class.java) }), 0)
            else -> show(pane.rightItems, start ?: pane.rightPosition, pane.rightPlaybackMs, pane.rightWasPlaying)
        }
    }

    private fun bindControls(b: ActivityVideoPlayerBinding) {
        b.touchZoneLeft.setOnClickListener { step(-1) }
        b.touchZoneRight.setOnClickListener { step(1) }
        b.touchZoneCenter.setOnClickListener { toggleChrome() }
        // A tap shows or hides the controls, a double tap plays or pauses, a triple tap favourites.
        val taps = ViewerTripleTap(b.touchZoneCenter, ::toggleChrome, ::togglePlayback) { currentItem?.let(favorites::toggleFavorite) }
        // Every touch on the center zone goes to the tap counter, which tells single, double and
        // triple taps apart.
        b.touchZoneCenter.setOnTouchListener { _, event -> taps.onTouch(event); true }
        // The position label is wired to the previous item and a 10 s jump back, the duration
        // label to the next item and a 10 s jump ahead.
        ViewerTimeActions.bind(b.txtVideoPosition, viewLifecycleOwner, { currentItem?.id ?: 0L }, true, { step(-1) }) { seekBy(-10_000L) }
        ViewerTimeActions.bind(b.txtVideoDuration, viewLifecycleOwner, { currentItem?.id ?: 0L }, false, { step(1) }) { seekBy(10_000L) }
        b.btnVideoPlayPause.setOnClickListener { togglePlayback() }
        b.btnVideoBackward.setOnClickListener { seekBy(-10_000L) }
        b.btnVideoForward.setOnClickListener { seekBy(10_000L) }
        b.btnVideoFastReverse.setOnClickListener { seekBy(-30_000L) }
        b.btnVideoFastForward.setOnClickListener { seekBy(30_000L) }
        // Only flips the stored setting; playbackListener then applies it to the player and the
        // button.
        b.btnMute.setOnClickListener { ViewerPlaybackSettings.toggleMute(requireContext()) }
        b.btnMute.bindMute(ViewerPlaybackSettings.muted(requireContext()))
        b.btnToggleChrome.setOnClickListener { toggleChrome() }
        b.btnToggleVideoControls.setOnClickListener {
            videoControlsVisible = !videoControlsVisible
            renderChrome()
        }
        b.btnZoomOut.setOnClickListener { b.photoView.zoomTo(1f, true) }
        // Dragging seeks live; on finish scrubbing is cleared before the final seek so the ticker
        // takes over again.
        b.seekBarVideoProgress.setScrubCallbacks(
            onStart = { scrubbing = true },
            onChange = { progress -> seekToProgress(progress) },
            onFinish = { progress -> scrubbing = false; seekToProgress(progress) },
            onCancel = { scrubbing = false },
        )
        b.btnFavorite.setOnClickListener { currentItem?.let(favorites::toggleFavorite) }
        b.btnShare.setOnClickListener { currentItem?.let { requireActivity().shareMedia(it) } }
        b.btnDetails.setOnClickListener {
            currentItem?.let { startActivity(Intent(requireContext(), DetailsMediaActivity::class.java).putExtra(MEDIA_KEY, it)) }
        }
        b.btnEdit.setOnClickListener { currentItem?.let { openEditor(it) } }
        b.btnExtractText.setOnClickListener {
            val uri = currentItem?.takeIf { it.isImage }?.uri ?: return@setOnClickListener
            // Disabled so a second tap cannot start another extraction; renderChrome enables it
            // again on the next render.
            b.btnExtractText.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch { ExtractTextAction(this@PaneMediaViewerFragment, uri)() }
        }
        b.btnDelete.setOnClickListener { currentItem?.let(::confirmDelete) }
        b.btnRestoreMedia.setOnClickListener { currentItem?.let(::restoreItem) }
        b.btnMove.setOnClickListener {
            val item = currentItem ?: return@setOnClickListener
            // When the activity was opened from favorites, Move picks a collection for the item
            // instead of transferring its file.
            if (requireActivity().intent.getBooleanExtra("viewer.fromFavorites", false)) {
                ViewerFavoritesActions.chooseCollection(requireActivity(), listOf(item))
            } else transfer(item, copy = false)
        }
        b.btnCopy.setOnClickListener { currentItem?.let { transfer(it, copy = true) } }
        b.btnMoreActions.setOnClickListener {
            val item = currentItem ?: return@setOnClickListener
            // The chosen action comes back through onViewerAction.
            ViewerActionsSheet.show(childFragmentManager, item.isVideo, requireActivity().intent.getBooleanExtra("viewer.fromFavorites", false),
                recycled = RecycleBinUtil.isRecycleBinMedia(item), onAction = ::onViewerAction)
        }
        b.btnFinish.setOnClickListener { requireActivity().finish() }
        b.btnSplitScreen.setOnClickListener { (activity as? VideoPlayerActivity)?.toggleBrowser() }
        b.btnCloseSplit.setOnClickListener { (activity as? VideoPlayerActivity)?.closeBrowser() }
        // Selection state lives in App and is shared across panes; ids are kept as strings.
        b.btnMultiSelect.setOnClickListener {
            App.viewerMultiSelectActive = true
            currentItem?.let { App.viewerSelectedMediaIds.add(it.id.toString()) }
            renderSelection()
        }
        b.btnMultiSelectCurrent.setOnClickListener {
            val id = currentItem?.id?.toString() ?: return@setOnClickListener
            // remove returns false when the id was not selected, in which case it is added, so
            // each tap toggles the current item.
            if (!App.viewerSelectedMediaIds.remove(id)) App.viewerSelectedMediaIds.add(id)
            renderSelection()
        }
        b.btnCancelSelection.setOnClickListener {
            App.viewerMultiSelectActive = false
            App.viewerSelectedMediaIds.clear()
            renderSelection()
        }
        b.thumbnailStripHeader.setOnToggle {
            App.showMediaViewerThumbnailStrip = !App.showMediaViewerThumbnailStrip
            renderStrip()
        }
        b.recyclerViewThumbnailStrip.onThumbnailClick = { position -> go(position) }
    }

    /** Shows [list] from [position]; a video starts at [startMs] and plays when [play] is set. */
    fun show(list: List<MediaItemObj>, position: Int, startMs: Long = 0L, play: Boolean = true) {
        items = list.toMutableList()
        ui?.recyclerViewThumbnailStrip?.submitList(items)
        renderStrip()
        go(position.coerceIn(0, (items.size - 1).coerceAtLeast(0)), startMs, play)
    }

    /**
     * The order matters: saveResume runs while index still points at the old item, the pane state
     * is updated, the A-B range is cleared and the player is stopped and emptied so an old video
     * cannot keep playing behind a photo.
     */
    private fun go(position: Int, startMs: Long = 0L, play: Boolean = true) {
        val b = ui ?: return
        val exo = player ?: return
        val item = items.getOrNull(position)
        saveResume()
        index = position
        remember(position)
        abRange = null to null
        exo.stop()
        exo.clearMediaItems()
        // With nothing at this position both media views are hidden and only the chrome is
        // redrawn.
        if (item == null) {
            b.playerView.isVisible = false
            b.photoView.isVisible = false
            renderChrome()
            return
        }
        MediaArrivals.get(requireContext()).viewed(item)
        // The title prefers the raw name; the subtitle joins the folder path or name and the size,
        // the size left out when not positive.
        b.layoutMediaTitle.bind(
            item.nameRaw ?: item.name,
            listOfNotNull(item.folderPath ?: item.folderName, item.size.takeIf { it > 0 }?.getSize(requireContext())).joinToString("   "),
        )
        val uri = item.uri
        when {
            item.isVideo && uri != null -> {
                b.photoView.isVisible = false
                b.playerView.isVisible = true
                // An explicit start position above 0 wins; otherwise the stored resume position
                // for the uri is used. A mime type is set only when MediaTypeSupport finds one.
                exo.setMediaItem(MediaItem.Builder().setUri(uri)
                    .apply { MediaTypeSupport.playbackMimeType(item.mimeType, item.nameRaw)?.let(::setMimeType) }
                    .build(), startMs.takeIf { it > 0L } ?: resumePositions.read(uri.toString(), item.duration))
                exo.playWhenReady = play
                exo.prepare()
            }
            // Any other item with a uri is shown as a photo, reset to zoom 1.
            uri != null -> {
                b.playerView.isVisible = false
                b.photoView.isVisible = true
                b.photoView.zoomTo(1f, false)
                b.photoView.setPreviewImage(uri, item.dateModified)
            }
        }
        playbackMode?.showMedia(item.isVideo)
        b.recyclerViewThumbnailStrip.setSelectedPosition(position)
        mediaPin?.refresh()
        location?.refresh()
        renderFavorite()
        renderSelection()
        renderChrome()
        updateProgress()
    }

    /** Keeps where the video on screen stopped, so it opens there next time. */
    private fun saveResume() {
        val exo = player ?: return
        val uri = currentItem?.takeIf { it.isVideo }?.uri ?: return
        if (exo.currentMediaItem == null) return
        resumePositions.save(uri.toString(), exo.currentPosition, exo.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            exo.playbackState == Player.STATE_ENDED)
    }

    /** Writes the position back to the shared pane state. */
    private fun remember(position: Int) {
        // A single pane has no shared state, so it writes nothing.
        when (role) {
            ROLE_LEFT -> {
                pane.viewerItems = items.toList()
                pane.position = position
            }
            ROLE_RIGHT -> {
                pane.rightItems = items.toList()
                pane.rightPosition = position
            }
        }
    }

    /**
     * A null target means no move; a target equal to index is ignored so the player is not
     * reloaded.
     */
    private fun step(direction: Int) {
        if (items.isEmpty()) return
        val target = ViewerLoopNavigation.position(index + direction, items.size) ?: return
        if (target != index) go(target)
    }

    /**
     * Returns whether a later video was found and shown.
     */
    private fun nextVideo(): Boolean {
        val next = ViewerPlaybackMode.nextVideo(index, items.map { it.isVideo }) ?: return false
        go(next)
        return true
    }

    private fun togglePlayback() {
        val exo = player ?: return
        // For anything other than a video the playback mode control handles the toggle.
        if (currentItem?.isVideo != true) {
            playbackMode?.togglePhoto()
            return
        }
        if (exo.isPlaying) exo.pause() else {
            // An ended video is sent back to its default position first, otherwise play would do
            // nothing visible.
            if (exo.playbackState == Player.STATE_ENDED) exo.seekToDefaultPosition()
            exo.play()
        }
    }

    /**
     * Clamped to the clip, for example at 5000 ms a delta of -10000 seeks to 0; nothing happens
     * while the duration is unknown.
     */
    private fun seekBy(delta: Long) {
        val exo = player ?: return
        val duration = exo.duration.takeIf { it != C.TIME_UNSET } ?: return
        exo.seekTo((exo.currentPosition + delta).coerceIn(0L, duration))
        updateProgress()
    }

    /**
     * Progress is in thousandths: with a 120000 ms duration, progress 250 seeks to 30000 ms. The
     * label is set here because updateProgress leaves it alone while scrubbing.
     */
    private fun seekToProgress(progress: Int) {
        val exo = player ?: return
        val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: return
        exo.seekTo(duration * progress / 1000)
        ui?.txtVideoPosition?.text = time(duration * progress / 1000)
    }

    /**
     * Called by the ticker and on every batch of player events.
     */
    private fun updateProgress() {
        val b = ui ?: return
        val exo = player ?: return
        val duration = exo.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        val position = exo.currentPosition.coerceAtLeast(0L)
        // The A-B loop jumps back to A once B is reached.
        val (a, z) = abRange
        // Example: A 10000 and B 20000, at 20100 the player jumps back to 10000. The check only
        // runs as often as this method, so playback can pass B by up to about one ticker period.
        if (a != null && z != null && z > a && position >= z) exo.seekTo(a)
        if (!scrubbing) {
            // In thousandths, matching seekToProgress: 30000 ms of 120000 ms gives 250.
            b.seekBarVideoProgress.progress = if (duration > 0) (position * 1000 / duration).toInt() else 0
            b.txtVideoPosition.text = time(position)
        }
        b.txtVideoDuration.text = time(duration)
        // Shows the playing state for a playing video, or for a photo while the playback mode
        // control reports it as playing.
        b.btnVideoPlayPause.bindPlayback(exo.isPlaying || (currentItem?.isVideo != true && playbackMode?.isPhotoPlaying == true))
    }

    /**
     * Negative values count as 0. Example: 3725000 ms is 3725 s and gives 1:02:05; 95000 ms gives
     * 1:35.
     */
    private fun time(ms: Long): String {
        val seconds = ms.coerceAtLeast(0L) / 1000
        return if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    override fun onEvents(player: Player, events: Player.Events) = updateProgress()

    /** Renders the controls again, for example after the split panes opened or closed. */
    fun refreshChrome() = renderChrome()

    fun pausePlayback() {
        player?.pause()
    }

    private fun toggleChrome() {
        chromeVisible = !chromeVisible
        renderChrome()
    }

    /**
     * Sets the control's visibility through the top toolbar and, when the button sits in a
     * SharedViewerActionCell, the cell's too.
     */
    private fun shown(view: View, visible: Boolean) {
        val b = ui ?: return
        b.topToolbar.setControlVisibility(view, if (visible) View.VISIBLE else View.GONE)
        (view.parent as? SharedViewerActionCell)?.isVisible = visible
    }

    /**
     * Every visibility is recomputed from the current item, the role and whether the split browser
     * is open, so it can be called at any time.
     */
    private fun renderChrome() {
        val b = ui ?: return
        val item = currentItem
        val video = item?.isVideo == true
        val recycled = item?.let(RecycleBinUtil::isRecycleBinMedia) == true
        val split = (activity as? VideoPlayerActivity)?.browserVisible == true
        b.topToolbar.isVisible = chromeVisible
        b.bottomToolbar.isVisible = chromeVisible && item != null
        b.videoControlsToolbar.isVisible = chromeVisible && video && videoControlsVisible
        b.centerPlaybackControls.isVisible = chromeVisible && video && videoControlsVisible
        b.playbackOptions.isVisible = chromeVisible && item != null
        b.btnMute.isVisible = video
        b.btnEdit.setImageResource(if (video) R.drawable.ic_edit_video else R.drawable.ic_edit_photo)
        shown(b.btnEdit, !recycled && item != null)
        shown(b.btnExtractText, item?.isImage == true && !recycled)
        shown(b.btnRestoreMedia, recycled)
        shown(b.btnFavorite, !recycled && item != null)
        // Move and copy are hidden for recycled items and in a single pane.
        shown(b.btnMove, !recycled && role != ROLE_SINGLE)
        shown(b.btnCopy, !recycled && role != ROLE_SINGLE)
        shown(b.btnZoomOut, item?.isImage == true)
        // Finish and the split buttons only belong to the left pane; split and close-split never
        // show together.
        shown(b.btnFinish, role == ROLE_LEFT)
        shown(b.btnSplitScreen, role == ROLE_LEFT && !split)
        shown(b.btnCloseSplit, role == ROLE_LEFT && split)
        b.btnToggleChrome.setImageResource(if (chromeVisible) R.drawable.ic_arrow_down else R.drawable.ic_arrow_up)
        b.btnExtractText.isEnabled = true
    }

    /**
     * The strip is only offered in landscape, outside a single pane and with more than one item;
     * it is expanded only when the global flag is also set.
     */
    private fun renderStrip() {
        val b = ui ?: return
        val available = role != ROLE_SINGLE && items.size > 1 &&
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val expanded = available && App.showMediaViewerThumbnailStrip
        b.thumbnailSidebar.isVisible = available
        b.thumbnailStripHeader.render(expanded)
        b.recyclerViewThumbnailStrip.isVisible = expanded
        if (expanded) b.recyclerViewThumbnailStrip.scrollToPosition(index)
    }

    private fun renderFavorite() {
        val b = ui ?: return
        b.btnFavorite.showFavorite(currentItem?.id in favoriteIds, R.drawable.ic_viewer_favorite)
    }

    private fun renderSelection() {
        val b = ui ?: return
        // Selection controls show only while selection mode is on and an item is shown; the count
        // covers ids selected in any pane.
        val active = App.viewerMultiSelectActive && currentItem != null
        b.moveSelectionCount.text = App.viewerSelectedMediaIds.size.toString()
        b.moveSelectionCount.isVisible = active
        shown(b.btnCancelSelection, active)
        shown(b.btnMultiSelectCurrent, active)
        b.btnMultiSelectCurrent.isChecked = currentItem?.id?.toString()?.let(App.viewerSelectedMediaIds::contains) == true
    }

    /**
     * Trim extras are only added when both ends are given.
     */
    private fun openEditor(item: MediaItemObj, trimStart: Long? = null, trimEnd: Long? = null) {
        val editor = if (item.isVideo) VideoEditActivity::class.java else PhotoEditActivity::class.java
        startActivity(Intent(requireContext(), editor).putExtra(MEDIA_KEY, item).apply {
            if (trimStart != null && trimEnd != null) putExtra("trim_start_ms", trimStart).putExtra("trim_end_ms", trimEnd)
        })
    }

    private fun transfer(item: MediaItemObj, copy: Boolean) {
        // With selection on, only selected items in this pane's list are taken; when none of them
        // are here the current item is used.
        val targets = if (App.viewerMultiSelectActive) {
            items.filter { it.id.toString() in App.viewerSelectedMediaIds }.ifEmpty { listOf(item) }
        } else listOf(item)
        ViewerFavoritesActions.transfer(requireActivity(), targets, copy, movePicker::launch)
    }

    /** Asks first when [item] is already in the recycle bin, where deleting is for good. */
    private fun confirmDelete(item: MediaItemObj) {
        if (RecycleBinUtil.isRecycleBinMedia(item)) {
            requireActivity().showPermanentMediaDeleteDialog(item, viewLifecycleOwner, DeleteItemReference(this, item))
        } else deleteItem(item)
    }

    /** Deletes [item]: into the recycle bin, or for good from there. */
    fun deleteItem(item: MediaItemObj) {
        DeleteNotificationHelper.showProgress(requireContext(), 0, 1, indeterminate = true)
        deletion.deleteMedia(item)
    }

    private fun restoreItem(item: MediaItemObj) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The restore runs on the IO dispatcher; the UI updates below run back on the main
            // thread.
            val result = withContext(Dispatchers.IO) { RestoreFromBinTask(this@PaneMediaViewerFragment, item)() }
            if (result.getOrDefault(false)) {
                (requireActivity().application as App).libraryViewModel.apply {
                    removeMediaItems(listOf(item)); reconcileMediaChanges(listOf(item))
                }
                // Removed from the library model and then from this pane's list.
                removeItems(setOf(item.id))
            } else requireContext().showMessage(result.exceptionOrNull()?.message ?: getString(R.string.unknown))
        }
    }

    /** Drops the items with [ids]; the viewer closes when nothing is left. */
    fun removeItems(ids: Set<Long>) {
        val removedBefore = items.take(index).count { it.id in ids }
        saveResume()
        player?.clearMediaItems()
        items.removeAll { it.id in ids }
        // Removed ids are dropped from the shared selection too.
        App.viewerSelectedMediaIds.removeAll { it.toLongOrNull() in ids }
        if (items.isEmpty()) {
            // The left and single panes close the activity; the right pane stores an empty list at
            // position 0 and then shows nothing.
            if (role == ROLE_LEFT || role == ROLE_SINGLE) activity?.finish() else remember(0)
            go(0)
            return
        }
        ui?.recyclerViewThumbnailStrip?.submitList(items)
        // The item on screen stays; when it went, the one after it takes its place.
        go((index - removedBefore).coerceIn(0, items.lastIndex))
    }

    /**
     * Sheet actions click the matching buttons, so they pass through the same checks and handlers
     * as the toolbar; only rename is called directly.
     */
    override fun onViewerAction(id: Int) {
        val b = ui ?: return
        when (id) {
            R.id.btnMultiSelect -> b.btnMultiSelect.performClick()
            R.id.btnMove -> b.btnMove.performClick()
            R.id.btnCopy -> b.btnCopy.performClick()
            R.id.btnShare -> b.btnShare.performClick()
            R.id.btnDetails -> b.btnDetails.performClick()
            R.id.btnEdit -> b.btnEdit.performClick()
            R.id.btnDelete -> b.btnDelete.performClick()
            R.id.btnRestore -> b.btnRestoreMedia.performClick()
            R.id.btnFavorite -> b.btnFavorite.performClick()
            R.id.actionRename -> currentItem?.let { ViewerFavoritesActions.rename(requireActivity(), listOf(it)) }
        }
    }

    /**
     * Null while nothing is shown or the view is gone.
     */
    override fun viewerControls(): ViewerControlsSheet.Controls? {
        val item = currentItem ?: return null
        val b = ui ?: return null
        return ViewerControlsSheet.Controls(
            video = item.isVideo,
            zoom = { b.photoView.zoom },
            setZoom = { b.photoView.zoomTo(it, true) },
            muted = { ViewerPlaybackSettings.muted(requireContext()) },
            mute = { ViewerPlaybackSettings.toggleMute(requireContext()) },
            playback = { b.btnPlaybackMode.performClick() },
            ab = { b.btnAbLoop.performClick() },
        )
    }

    /** Any touch on the controls shows them. */
    fun onControlsInteraction(event: MotionEvent) {
        // Every event goes to the auto-hide timer; only a press brings hidden controls back.
        autoHide?.touch(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !chromeVisible) toggleChrome()
    }

    /** Ctrl + wheel zooms the shown photo. */
    fun handleMouseZoom(event: MotionEvent): Boolean {
        val b = ui ?: return false
        // Needs a scroll event with Ctrl held and an image on screen, otherwise the event is left
        // to other handlers.
        if (event.actionMasked != MotionEvent.ACTION_SCROLL || event.metaState and KeyEvent.META_CTRL_ON == 0 || currentItem?.isImage != true) return false
        val wheel = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        if (wheel == 0f) return false
        // Each notch scales by 1.25 or 0.8, clamped to 1 to 8: a zoom of 7 scrolled up gives 8.75,
        // clamped to 8.
        b.photoView.zoomTo((b.photoView.zoom * if (wheel > 0) 1.25f else 0.8f).coerceIn(1f, 8f), true)
        return true
    }

    /** The wheel steps through the list, at most once every 180 ms. */
    fun handleMouseWheel(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return false
        val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        // The larger axis wins; vertical is negated so scrolling up (positive) steps back and
        // scrolling down steps forward.
        val delta = if (abs(vertical) >= abs(horizontal)) -vertical else horizontal
        if (abs(delta) < 0.01f) return false
        val now = android.os.SystemClock.elapsedRealtime()
        // Events inside the 180 ms window are still consumed but do not step.
        if (now - lastWheelAt >= 180L) {
            lastWheelAt = now
            step(if (delta > 0) 1 else -1)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        handler.post(ticker)
        // Only resumes a video that was set to play, so a video paused by the user stays paused.
        if (currentItem?.isVideo == true && player?.playWhenReady == true) player?.play()
    }

    override fun onPause() {
        handler.removeCallbacks(ticker)
        saveResume()
        player?.let { exo ->
            if (role == ROLE_RIGHT) {
                // The right pane keeps its position and play state in the shared pane state; they
                // are read before pause(), which clears playWhenReady.
                pane.rightPlaybackMs = exo.currentPosition
                pane.rightWasPlaying = exo.playWhenReady
            }
            exo.pause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onViewCreated so a recreated pane returns to the same item.
        outState.putInt(STATE_INDEX, index)
    }

    /**
     * The ticker and auto-hide are stopped and the prefs listener unregistered before the player
     * is released, so nothing touches a released player.
     */
    override fun onDestroyView() {
        handler.removeCallbacks(ticker)
        autoHide?.close()
        autoHide = null
        ViewerPlaybackSettings.prefs(requireContext()).unregisterOnSharedPreferenceChangeListener(playbackListener)
        player?.let {
            it.removeListener(this)
            ViewerMusicBridge.detachVideo(it)
            it.release()
        }
        player = null
        ui?.playerView?.player = null
        ui = null
        super.onDestroyView()
    }

    companion object {
        const val ROLE_LEFT = "left"
        const val ROLE_RIGHT = "right"
        const val ROLE_SINGLE = "single"
        private const val ARG_ROLE = "viewer.role"
        private const val STATE_INDEX = "viewer.paneIndex"

        /** A pane for [role]; a single pane shows only [item]. */
        fun newInstance(role: String, item: MediaItemObj? = null) = PaneMediaViewerFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ROLE, role)
                item?.let { putParcelable(MEDIA_KEY, it) }
            }
        }
    }
}
