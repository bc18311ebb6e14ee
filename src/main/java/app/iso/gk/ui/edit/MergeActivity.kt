/*
 * Lets the user assemble photos and videos into one timeline, reorder, trim and edit them, and
 * save the result as a rendered video or pass it on to GIF export. Timeline changes go through
 * mergeVideos, which records an undo snapshot and loads the clips into the ExoPlayer as a clipped
 * playlist for instant preview, while configureSegments probes durations off the main thread for
 * the trim bar. The FFmpeg render runs only on demand, from saveMergedVideo or a whole-video tool,
 * through renderComposition and MergeVideoViewModel. Its state, progress and output-path LiveData
 * drive the processing overlay and resume whatever was waiting. compositionDirty and renderStale
 * track whether the last render still matches the timeline, while pendingSaveWhenReady and
 * pendingWholeTool hold deferred actions until it does.
 */
package app.iso.gk.ui.edit

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.VideoAdapter
import app.iso.gk.adapter.VideoItem
import app.iso.gk.databinding.ActivityMergeBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.showSharedChoiceDialog
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.PlaybackControlsPrefs
import app.iso.gk.utils.ViewerVideoScrub
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.MergeVideoInput
import app.iso.gk.viewmodel.MergeVideoViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.editor.EditorHistory
import app.obvoto.shared.editor.MergePreviewButton
import app.obvoto.shared.editor.MergeTimelineClip
import app.obvoto.shared.screens.MediaEditorHeader
import app.obvoto.shared.screens.MediaEditorHeaderTextAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class MergeActivity : ThemedActivity() {

    private val binding by lazy { ActivityMergeBinding.inflate(layoutInflater) }

    /**
     * Chosen destination for saved videos; it is passed both to EditorSaveOptions.show and to
     * saveVideoViewModel.saveVideo, so both see the same choice.
     */
    private val saveLocation = EditorSaveLocation(this)

    // ── Player ────────────────────────────────────────────────────────────

    private var exportGif by mutableStateOf(false)

    /**
     * Created on first use and starts by looping a single item, which suits the rendered file;
     * mergeVideos switches it to looping the whole clip playlist.
     */
    private val exoPlayer: ExoPlayer by lazy {
        DecoderResources.createPlayer(this).apply {
            repeatMode = Player.REPEAT_MODE_ONE
        }
    }

    // ── ViewModels ────────────────────────────────────────────────────────

    private val mergeVideoViewModel: MergeVideoViewModel by viewModels()
    private val saveVideoViewModel: SaveVideoViewModel   by viewModels()

    // ── State ─────────────────────────────────────────────────────────────

    internal lateinit var adapter: VideoAdapter
    /**
     * Whether the background-music row is shown; it is stored in every undo snapshot so undo can
     * bring the row back.
     */
    private var musicVisible      = false
    /**
     * Ordered timeline clips. Drags, the clip editors, the collage result and undo all mutate this
     * list, and each path then notifies the adapter.
     */
    private val videoList  = mutableListOf<VideoItem>()
    private var videoRawPath: String? = null
    private var videoRawName: String? = null
    /**
     * True from ON_START until PROCESSED or ERROR. While it is set, the pickers, the collage tool
     * and whole-video editing do nothing, and saves are deferred.
     */
    private var isMergeProcessing = false
    private lateinit var backgroundWork: EditorBackgroundWork

    // Set when user taps save but render isn’t done yet.
    // mergedVideoPath LiveData fires → we pick it up and continue.
    private var pendingSaveWhenReady = false

    // true while a composition is pending (changed but not yet rendered)
    private var compositionDirty = true
    // true when the timeline changed after the running render was started
    private var renderStale = false
    /**
     * Cache of probed source lengths keyed by clip path. It is concurrent because buildSegments
     * fills it on the IO dispatcher, while openClipEditor reads it on the main thread.
     */
    internal val sourceDurations = ConcurrentHashMap<String, Long>()
    /**
     * The running duration probe; configureSegments cancels it before starting another, and
     * onDestroy cancels it too.
     */
    private var durationJob: Job? = null
    // Remembers which clip the editor was opened for across config changes;
    // -1 means none, -2 means the whole rendered composition
    private var clipEditorIndex  = -1
    /**
     * True while the player holds the per-clip playlist from mergeVideos, false while it holds one
     * rendered file from playVideo. Clip navigation, scrubbing, clip taps and trimming act only
     * when it is true.
     */
    private var sequencePreview  = false
    /**
     * Playback state captured when a trim drag starts, so that cancelling or dropping the trim
     * resumes only if the preview was playing before.
     */
    private var quickTrimWasPlaying = false
    /**
     * Compose state updated from the player listener, so the play and mute buttons recompose with
     * the right label and icon.
     */
    private var previewPlaying by mutableStateOf(false)
    private var previewMuted by mutableStateOf(false)
    /**
     * Set while restoreHistory rebuilds the timeline, so the mergeVideos call inside it does not
     * record a new snapshot over the one being restored.
     */
    private var restoringMerge = false
    private val history = EditorHistory<MergeSnapshot>()

    /**
     * One undo step: the clip list, the view model's editor settings and the music-row visibility,
     * taken together so undo restores all three at once.
     */
    private data class MergeSnapshot(
        val clips: List<VideoItem>,
        val settings: MergeVideoViewModel.EditorSettings,
        val musicVisible: Boolean
    )

    /**
     * Picked audio is copied to a temp file before use. A cancelled pick or a failed copy leaves
     * the current audio unchanged; otherwise the preview is rebuilt with the new track.
     */
    private val pickAudioLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        val path = FileUtil.copyUriToTempFile(uri, baseContext) ?: return@registerForActivityResult
        mergeVideoViewModel.setCustomAudioPath(path)
        binding.txtAddBackgroundMusic.text = FileUtil.getFileName(uri, baseContext)
        binding.btnDeleteAudio.isVisible = true
        mergeVideos()
    }

    /**
     * A collage result replaces the entire timeline with the single composed file, and the old
     * clips are dropped.
     */
    private val timelinePip = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val path = result.data?.getStringExtra("pip_result") ?: return@registerForActivityResult
        videoList.clear()
        videoList += VideoItem(path)
        adapter.notifyDataSetChanged()
        adapter.clearSelection()
        compositionDirty = true
        mergeVideos()
    }
    /**
     * Handles results from both the per-clip editors and the whole-composition editor;
     * clipEditorIndex tells which one was opened.
     */
    private val clipEditor = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val idx = clipEditorIndex
        // -2 means the rendered composition was edited as a whole. Its result becomes the only
        // clip, and custom audio is cleared and its row hidden.
        if (result.resultCode == RESULT_OK && idx == -2) {
            val path = result.data?.getStringExtra("merge_clip_result")
            if (path != null) {
                videoList.clear()
                videoList += VideoItem(path)
                adapter.notifyDataSetChanged()
                mergeVideoViewModel.setCustomAudioPath(null)
                musicVisible = false
                binding.layoutBackgroundAudio.isVisible = false
                adapter.clearSelection()
                mergeVideos()
            }
        } else if (result.resultCode == RESULT_OK && idx >= 0 && idx < videoList.size) {
            if (result.data?.getBooleanExtra("merge_clip_delete", false) == true) {
                // A delete request is ignored when it would leave the timeline empty, just like
                // the adapter's remove callback.
                if (videoList.size > 1) adapter.removeVideoAt(idx)
            } else result.data?.getStringExtra("merge_clip_result")?.let {
                videoList[idx] = VideoItem(it)
                adapter.notifyItemChanged(idx)
            }
            compositionDirty = true
            adapter.clearSelection()
            mergeVideos()
        }
        // A cancelled or failed whole-composition edit left the player showing the rendered file,
        // so the per-clip preview is rebuilt.
        if (result.resultCode != RESULT_OK && idx == -2) mergeVideos()
        // Reset on every result, so a later unrelated result cannot be matched to a stale clip.
        clipEditorIndex = -1
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    companion object {
        /**
         * Intent extra holding the display name that is passed on to saving and GIF export.
         */
        const val MEDIA_NAME_KEY = "MediaNameKey"
        /**
         * Intent extra holding a list of extra media paths that are appended after the MediaKey
         * clip.
         */
        const val MEDIA_PATHS_KEY = "MediaPathsKey"
        /**
         * Key used both as an intent extra and as a saved-state entry for the GIF-export mode.
         */
        const val EXPORT_GIF = "export_gif"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else, because the clipEditor result callback can arrive after
        // the activity has been recreated.
        clipEditorIndex = savedInstanceState?.getInt("clipEditorIndex", -1) ?: -1
        enableEdgeToEdge()

        setContentView(binding.root)

        // The lambdas read the processing overlay directly, so the helper reports exactly what is
        // on screen. Continuing in the background during a render turns into a save once the
        // render finishes.
        backgroundWork = EditorBackgroundWork(
            activity = this,
            working = { binding.layoutProcessing.root.visibility == View.VISIBLE },
            stage = { binding.layoutProcessing.txtStage.text.toString() },
            percent = {
                if (binding.layoutProcessing.progressExport.isIndeterminate) null
                else binding.layoutProcessing.progressExport.progress
            },
            onContinue = { if (isMergeProcessing) pendingSaveWhenReady = true }
        ).apply { addButton(binding.layoutProcessing.root) }

        // Pads the root by the system-bar insets, because edge-to-edge drawing is enabled just
        // above.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        // The photo duration is clamped to between 100 ms and 60 s, and defaults to 3 s when the
        // extra is absent; for example, 30 becomes 100 and 90000 becomes 60000.
        mergeVideoViewModel.setPhotoDurationMs(
            intent.getLongExtra("photo_frame_duration_ms", 3_000L).coerceIn(100L, 60_000L)
        )

        getExtras()
        setupPlayerView()
        setListeners()
        // Saved state wins over the intent. chooseToolScope also writes the flag into the intent,
        // so it survives re-reads of the intent as well.
        exportGif = savedInstanceState?.getBoolean(EXPORT_GIF)
            ?: intent.getBooleanExtra(EXPORT_GIF, false)
        setupEditorHeader()

        val initialPaths = getInitialMediaPaths()

        // The MediaKey clip goes first and plays alone until mergeVideos replaces it with the
        // playlist.
        videoRawPath?.let {
            videoList    += VideoItem(it)
            mergeVideoViewModel.setDefaultVideoPath(it)
            playVideo(MediaItem.fromUri(it))
        }
        initialPaths.forEach { videoList += VideoItem(it) }

        setupRecyclerView()
        enableDragDropVideo()

        // Opening with no media leaves the player idle until something is added.
        if (videoList.isNotEmpty()) mergeVideos()
    }

    // ── Setup ─────────────────────────────────────────────────────────────

    private fun setupRecyclerView() {
        // The remove callback keeps at least one clip, so the timeline never becomes empty through
        // the adapter.
        adapter = VideoAdapter(
            videoList,
            ::playClip,
            onInsertRequested  = { openEditorAlbums(0, it) },
            onRemoveRequested  = { if (videoList.size > 1) { adapter.removeVideoAt(it); mergeVideos() } }
        )
        binding.recyclerView.adapter = adapter
    }

    /**
     * hasMoved is shared by the callbacks, so the preview is rebuilt once per finished drag
     * instead of once for every position step.
     */
    private fun enableDragDropVideo() {
        var hasMoved = false
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Each onMove swaps just these two positions; dragging clip 0 past two neighbours
                // arrives as the swaps 0↔1 and 1↔2, which leaves it at index 2.
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                Collections.swap(videoList, from, to)
                adapter.notifyItemMoved(from, to)
                hasMoved = true
                return true
            }

            // Swipes are disabled (swipe direction flags 0), so this never needs to act.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Rebuild the preview once the drag has settled
                if (hasMoved) {
                    hasMoved = false
                    mergeVideos()
                }
            }
        })
        itemTouchHelper.attachToRecyclerView(binding.recyclerView)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setListeners() {
        // The two add-media buttons lead, followed by the shared video tools without the merge
        // tool, since this screen is itself the merge.
        binding.videoEditorTools.mountEditorTools(
            listOf(
                AndroidEditorTool(R.id.btnAddVideo, R.string.add_videos, R.drawable.ic_add_videos),
                AndroidEditorTool(R.id.btnAddPhoto, R.string.photos, R.drawable.ic_photos)
            ) + videoEditorTools.filterNot { it.id == R.id.btnMergeVideos }
        ) { action ->
            when (action) {
                // Picker type 1 restricts the pick to photos and 3 to videos; addPickedMedia uses
                // the same codes to choose each file's extension.
                R.id.btnAddPhoto -> openEditorAlbums(1)
                R.id.btnAddVideo -> openEditorAlbums(3)
                else -> {
                    // Without an explicit selection, the tool targets the clip being previewed.
                    if (adapter.getSelectedIndex() < 0) adapter.selectIndex(
                        exoPlayer.currentMediaItemIndex.coerceAtLeast(
                            0
                        ).coerceAtMost(videoList.lastIndex.coerceAtLeast(0))
                    )
                    chooseToolScope(action)
                }
            }
        }

        binding.layoutBackgroundAudio.setOnClickListener {
            pickAudioLauncher.launch(arrayOf("audio/*"))
        }

        // A null percent is shown as 0%; the bar stops being indeterminate as soon as real
        // progress arrives.
        mergeVideoViewModel.progress.observe(backgroundWork) { progress ->
            binding.layoutProcessing.progressExport.isIndeterminate = false
            binding.layoutProcessing.progressExport.setProgressCompat(progress.percent ?: 0, true)
            binding.layoutProcessing.txtPercent.text = "${progress.percent ?: 0}%"
            binding.layoutProcessing.txtStage.text = progress.stage
        }

        mergeVideoViewModel.state.observe(backgroundWork) { state ->
            when (state) {
                FFmpegProcessState.ON_START -> {
                    isMergeProcessing = true
                    exoPlayer.pause()
                    binding.layoutProcessing.root.isVisible = true
                }

                FFmpegProcessState.PROCESSED -> {
                    isMergeProcessing = false
                    // If the timeline changed after this render started, renderStale is true and
                    // the finished output is still treated as out of date.
                    compositionDirty = renderStale
                    binding.layoutProcessing.root.isVisible = false
                    // compositionDirty is updated before the continuations because
                    // openPendingWholeEditor refuses to run while it is set.
                    savePendingMergeIfReady()
                    openPendingWholeEditor()
                }

                FFmpegProcessState.ERROR -> {
                    // A failed render cancels both deferred actions, so neither of them fires
                    // after a later, unrelated render.
                    pendingWholeTool = 0
                    backgroundWork.failure()
                    isMergeProcessing = false
                    pendingSaveWhenReady = false
                    binding.layoutProcessing.root.isVisible = false
                    Toast.makeText(this, "Error processing...", Toast.LENGTH_SHORT).show()
                }

                else -> Unit
            }
        }

        // Showing the output through playVideo leaves sequence-preview mode, so clip navigation
        // and trimming pause until the next timeline change.
        mergeVideoViewModel.mergedVideoPath.observe(backgroundWork) { path ->
            if (path != null) {
                // Render finished → show merged video in the player
                playVideo(MediaItem.fromUri(path))
                // If user already tapped save while we were rendering, continue now
                savePendingMergeIfReady()
                openPendingWholeEditor()
            }
        }

        // Removing the audio also restores the default label and rebuilds the preview without the
        // track.
        binding.btnDeleteAudio.setOnClickListener {
            mergeVideoViewModel.setCustomAudioPath(null)
            musicVisible = false
            binding.layoutBackgroundAudio.isVisible = false
            binding.btnDeleteAudio.isVisible        = false
            binding.txtAddBackgroundMusic.text      = getString(R.string.music)
            mergeVideos()
        }

        saveVideoViewModel.progress.observe(backgroundWork) {
            binding.layoutProcessing.showProgress(it)
        }

        // On success the library is told about the new URI, so the saved copy shows up without a
        // rescan.
        saveVideoViewModel.saveVideo.observe(backgroundWork) { isSuccess ->
            binding.layoutProcessing.root.isVisible = false
            binding.layoutProcessing.root.isVisible = false
            if (isSuccess) {
                backgroundWork.saved()
                (application as App).libraryViewModel.refreshMediaUris(listOf(saveVideoViewModel.savedUri))
                DuplicateScanCompletion.saved(this, saveVideoViewModel.savedUri, "Video saved as a copy")
            } else {
                backgroundWork.failure()
                Toast.makeText(this, getString(R.string.error_saving_video), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Label and icon are lambdas evaluated inside the composition, so reading Compose state in
     * them, such as previewPlaying, makes the button update by itself.
     */
    private fun mountPreviewButton(
        host: ComposeView,
        label: () -> String,
        icon: () -> Int,
        size: Dp,
        action: () -> Unit
    ) {
        // The composition is released with the view tree's lifecycle rather than on detach.
        host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        host.setContent {
            SharedAndroidTheme(host) {
                MergePreviewButton(
                    painterResource(icon()),
                    label(),
                    size,
                    action,
                    Modifier.fillMaxSize()
                )
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPlayerView() {
        // The built-in controller is turned off; playback is driven by mergePlayback and the
        // compose buttons below.
        binding.playerView.player = exoPlayer
        binding.playerView.useController = false
        binding.mergePlayback.attach(exoPlayer, this)
        mountPreviewButton(
            binding.btnPreviewPlayPause,
            { if (previewPlaying) "Pause" else "Play" },
            { if (previewPlaying) R.drawable.ic_pause else R.drawable.ic_play },
            32.dp
        ) { if (exoPlayer.isPlaying) exoPlayer.pause() else { if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0, 0L); exoPlayer.play() } }
        mountPreviewButton(binding.btnPreviousClip, { "Previous clip" }, { R.drawable.ic_arrow_left }, 24.dp) { navigate(-1) }
        mountPreviewButton(binding.btnNextClip, { "Next clip" }, { R.drawable.ic_arrow_right }, 24.dp) { navigate(1) }
        // Scrubbing gets a player only in sequence preview with a video clip current; on photos or
        // on the rendered file the list is empty and scrubbing does nothing.
        val horizontalScrub = ViewerVideoScrub(
            view = binding.mergeGestures,
            width = { binding.mergeGestures.width },
            players = { if (sequencePreview) videoList.getOrNull(exoPlayer.currentMediaItemIndex)?.takeUnless { isImagePath(it.path) }?.let { listOf(exoPlayer) } ?: emptyList() else emptyList() },
            cancelTaps = {}
        )
        // Swipe threshold is four times the system touch slop, so small drifts during a tap still
        // count as a tap.
        val slop = ViewConfiguration.get(this).scaledTouchSlop * 4
        var downX = 0f
        var downY = 0f
        var timelineGesture = false
        var multiTouch = false
        binding.mergeGestures.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    // The bottom quarter of the gesture area belongs to the timeline; for example,
                    // in an 800 px tall view, touches that start at y 600 or lower go to the
                    // scrubber.
                    timelineGesture = event.y >= view.height * 0.75f
                    multiTouch = false
                }
                // Any second finger rules out a swipe for the rest of the gesture.
                MotionEvent.ACTION_POINTER_DOWN -> multiTouch = true
            }
            if (timelineGesture) horizontalScrub.touch(event)
            else if (event.actionMasked == MotionEvent.ACTION_UP && !multiTouch) {
                val dx = event.x - downX
                val dy = event.y - downY
                // A mainly horizontal move past the slop changes clips: left (negative dx) goes to
                // the next clip, right to the previous one. Anything else counts as a click.
                if (abs(dx) > slop && abs(dx) > abs(dy)) navigate(if (dx < 0f) 1 else -1) else view.performClick()
            }
            // Every event is consumed, so this listener keeps receiving the gesture through
            // ACTION_UP.
            true
        }
        binding.btnPreviewMute.setBackgroundResource(R.drawable.bg_btn_volume)
        mountPreviewButton(
            binding.btnPreviewMute,
            { if (previewMuted) "Unmute preview" else "Mute preview" },
            { if (previewMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_on },
            24.dp
        ) { previewMuted = exoPlayer.volume > 0f; exoPlayer.volume = if (previewMuted) 0f else 1f }
        exoPlayer.addListener(object : Player.Listener {
            // Keeps previewPlaying in step with the player, which also covers pauses started by
            // other code.
            override fun onIsPlayingChanged(isPlaying: Boolean) { previewPlaying = isPlaying }
            // Outside sequence preview the highlight is cleared with -1; inside it, the playing
            // clip is highlighted and scrolled into view.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { if (::adapter.isInitialized) { val index = if (sequencePreview) exoPlayer.currentMediaItemIndex else -1; adapter.setPlayingIndex(index); if (index >= 0) binding.recyclerView.smoothScrollToPosition(index) } } })
        // Tapping a clip edits it without repositioning the composition playhead.
        binding.mergePlayback.bar.onTap = { index -> if (sequencePreview) { adapter.selectIndex(index); openClipEditor() } }
        // Playback pauses while dragging, so the seeks made in onPreview are not overrun by
        // playback.
        binding.mergePlayback.bar.onDragStart = { binding.mergePlayback.isTrimming = true; quickTrimWasPlaying = exoPlayer.isPlaying; exoPlayer.pause() }
        binding.mergePlayback.bar.onDragCancel = { binding.mergePlayback.isTrimming = false; if (quickTrimWasPlaying) exoPlayer.play() }
        // Live scrubbing seeks only the adjusted clip without rebuilding the playlist.
        binding.mergePlayback.bar.onPreview = { index, start, end ->
            binding.mergePlayback.previewTrim(index, start, end)
            videoList.getOrNull(index)?.let { clip ->
                if (sequencePreview) {
                    // Exact seeking makes the preview land on the frame at the trim edge, not at a
                    // nearby keyframe.
                    exoPlayer.setSeekParameters(SeekParameters.EXACT)
                    // Whichever edge moved is previewed. Positions are relative to the clip's
                    // current start, so start 2000 moved to 3500 seeks 1500 into the clip, and an
                    // end moved to 8000 seeks 6000.
                    val source = if (start != clip.trimStartMs) start else end
                    exoPlayer.seekTo(index, (source - clip.trimStartMs).coerceAtLeast(0L))
                }
            }
        }
        // Drop rebuilds immediately, then resumes from the adjusted clip's beginning.
        binding.mergePlayback.bar.onTrim = { index, start, end ->
            binding.mergePlayback.isTrimming = false
            if (sequencePreview && index in adapter.getVideos().indices) {
                // The trim is committed to the adapter and the playlist is rebuilt; the seek then
                // lands on the trimmed clip's new start.
                adapter.updateTrim(index, start, end)
                mergeVideos()
                exoPlayer.seekTo(index, 0L)
                exoPlayer.playWhenReady = quickTrimWasPlaying
            }
        }
    }

    /**
     * Does nothing outside sequence preview or past either end of the playlist, so there is no
     * wrap-around.
     */
    private fun navigate(direction: Int) {
        if (!sequencePreview) return
        val nextIndex = exoPlayer.currentMediaItemIndex + direction
        if (nextIndex !in videoList.indices) return
        adapter.selectIndex(nextIndex)
        exoPlayer.seekTo(nextIndex, 0L); exoPlayer.play()
    }

    // ── Data binding ──────────────────────────────────────────────────────

    private fun getExtras() {
        // MediaKey is the optional first clip; the name is used later for saving and GIF export.
        videoRawPath = intent.extras?.getString("MediaKey")
        videoRawName = intent.extras?.getString(MEDIA_NAME_KEY)
    }

    private fun getInitialMediaPaths(): List<String> =
        intent.extras?.getStringArrayList(MEDIA_PATHS_KEY) ?: emptyList()

    // ── Lifecycle overrides ───────────────────────────────────────────────

    override fun onStop()   { super.onStop();   exoPlayer.pause() }
    /**
     * Playback is paused on both pause and stop, so the preview never keeps sounding in the
     * background.
     */
    override fun onPause()  { super.onPause();  exoPlayer.pause() }
    override fun onResume() {
        super.onResume()
        // Player-view preferences are re-applied on every resume, so changes made elsewhere take
        // effect.
        PlaybackControlsPrefs.apply(binding.playerView)
    }
    /**
     * clipEditorIndex is saved so an editor result can still be matched to its clip after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("clipEditorIndex", clipEditorIndex)
        outState.putBoolean(EXPORT_GIF, exportGif)
        super.onSaveInstanceState(outState)
    }
    /**
     * The duration probe is cancelled before the player is released, so it cannot update views of
     * a destroyed activity.
     */
    override fun onDestroy() {
        durationJob?.cancel()
        super.onDestroy()
        exoPlayer.release()
    }

    // ── Player ────────────────────────────────────────────────────────────

    private fun playVideo(mediaItem: MediaItem) {
        // The rendered file is shown as one segment with trimming disabled, since it has no
        // per-clip boundaries.
        sequencePreview = false
        configureSegments(listOf(VideoItem(mediaItem.localConfiguration?.uri.toString())), allowTrim = false)
        exoPlayer.setMediaItem(mediaItem)
        // Playback starts only when backgroundWork.isAway is false, so a render finishing in the
        // background stays paused.
        exoPlayer.playWhenReady = !backgroundWork.isAway
        // The player always starts from the beginning of the new item.
        exoPlayer.seekTo(0, 0L)
        exoPlayer.prepare()
    }

    // ── Editor media picker ───────────────────────────────────────────────

    private fun openEditorAlbums(type: Int, insertAt: Int? = null) {
        // Picking is blocked during a render so the timeline cannot change under the running job.
        if (isMergeProcessing) return
        EditorMediaPicker.create(type, true).apply {
            // addPickedMedia suspends to copy files on the IO dispatcher, so it runs inside
            // lifecycleScope.
            onPicked = { uris -> lifecycleScope.launch { addPickedMedia(insertAt, uris, type) } }
        }.show(supportFragmentManager, "merge_albums")
    }

    /**
     * Undo, redo and reset all route through restoreHistory. The save label reads exportGif, which
     * is Compose state, so it switches to done as soon as GIF mode is chosen.
     */
    private fun setupEditorHeader() {
        binding.layoutTop.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        binding.layoutTop.setContent {
            SharedAndroidTheme(binding.layoutTop) {
                MediaEditorHeader(
                    closeLabel = stringResource(R.string.close),
                    undoLabel = stringResource(R.string.editor_undo),
                    redoLabel = stringResource(R.string.editor_redo),
                    saveLabel = stringResource(if (exportGif) R.string.done else R.string.save),
                    closeIcon = painterResource(R.drawable.ic_close),
                    undoIcon = painterResource(R.drawable.ic_undo),
                    redoIcon = painterResource(R.drawable.ic_redo),
                    canUndo = history.canUndo,
                    canRedo = history.canRedo,
                    canSave = true,
                    saveWidth = 60.dp,
                    onClose = ::finish,
                    onUndo = { restoreHistory(history.undo()) },
                    onRedo = { restoreHistory(history.redo()) },
                    onSave = ::saveMergedVideo,
                    afterHistory = { compact ->
                        MediaEditorHeaderTextAction(
                            label = stringResource(R.string.reset),
                            text = "×",
                            width = if (compact) 38.dp else 48.dp,
                            enabled = history.canUndo,
                            action = { restoreHistory(history.rewind()) }
                        )
                    }
                )
            }
        }
    }

    /**
     * The snapshot holds copied clip items, not the live ones, so later edits to the list do not
     * alter history.
     */
    private fun recordHistory() {
        if (restoringMerge) return
        history.record(
            MergeSnapshot(
                videoList.map { it.copy(it.path, false) },
                mergeVideoViewModel.editorSettings(),
                musicVisible
            )
        )
    }

    /**
     * A null snapshot, meaning there is nothing to undo or redo, is ignored. The finally block
     * clears restoringMerge even if rebuilding throws, so recording is not left blocked.
     */
    private fun restoreHistory(snapshot: MergeSnapshot?) {
        snapshot ?: return
        restoringMerge = true
        try {
            videoList.clear()
            videoList += snapshot.clips.map(VideoItem::copy)
            mergeVideoViewModel.restoreEditorSettings(snapshot.settings)
            musicVisible = snapshot.musicVisible
            binding.layoutBackgroundAudio.isVisible = musicVisible
            adapter.notifyDataSetChanged()
            adapter.clearSelection()
            mergeVideos()
        } finally {
            restoringMerge = false
        }
    }

    // ── Merge ─────────────────────────────────────────────────────────────

    internal fun mergeVideos() {
        // Every timeline change funnels through here, so this is the single place snapshots are
        // recorded.
        recordHistory()
        // Preview the nondestructive timeline immediately; the FFmpeg render
        // happens in renderComposition().
        sequencePreview = true
        compositionDirty = true
        renderStale = true
        val items = adapter.getVideos()
        if (items.isNotEmpty()) {
            configureSegments(items, allowTrim = true)
            val playlist = items.map { item ->
                val clipping = MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(item.trimStartMs.coerceAtLeast(0L))
                // A trimEndMs of zero or less than the start means no end trim; for example, start
                // 1000 with end 0 plays from 1 s to the end of the source.
                if (item.trimEndMs > item.trimStartMs) clipping.setEndPositionMs(item.trimEndMs)
                MediaItem.Builder()
                    .setUri(item.path)
                    .setClippingConfiguration(clipping.build())
                    .apply {
                        // Photos get the configured still duration and a JPEG MIME type, whatever
                        // their real extension is.
                        if (isImagePath(item.path)) {
                            setImageDurationMs(mergeVideoViewModel.photoDurationMs)
                            setMimeType(MimeTypes.IMAGE_JPEG)
                        }
                    }
                .build()
            }
            // The playlist loops as a whole instead of repeating one clip.
            exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
            exoPlayer.setMediaItems(playlist)
            exoPlayer.prepare(); exoPlayer.play()
        }
    }

    /**
     * renderStale is cleared at the start, so any mergeVideos call during the render sets it
     * again, and PROCESSED then keeps compositionDirty true.
     */
    private fun renderComposition() {
        renderStale = false
        val inputs = adapter.getVideos().map { MergeVideoInput(it.path, it.trimStartMs, it.trimEndMs) }
        mergeVideoViewModel.addVideoInputs(inputs)
        mergeVideoViewModel.mergeVideos()
    }

    // ── Save ──────────────────────────────────────────────────────────────

    internal fun saveMergedVideo() {
        // Saving is deferred in three cases: while a render runs, when the timeline is newer than
        // the last render (which starts one), and when there is no output yet.
        if (isMergeProcessing) {
            pendingSaveWhenReady = true
            return
        }
        if (compositionDirty) {
            pendingSaveWhenReady = true
            renderComposition()
            return
        }
        val outputPath = mergeVideoViewModel.mergedVideoPath.value
        if (isMergeProcessing || outputPath.isNullOrBlank()) {
            pendingSaveWhenReady = true
            return
        }
        // In GIF mode the rendered file goes to GifExportActivity instead of the gallery save.
        if (exportGif) {
            binding.layoutProcessing.root.isVisible = false
            exoPlayer.pause()
            GifExportActivity.open(this, outputPath, videoRawName)
            return
        }
        binding.layoutProcessing.root.isVisible = true
        binding.layoutProcessing.progressExport.isIndeterminate = true
        binding.layoutProcessing.txtPercent.text = ""
        binding.layoutProcessing.txtStage.text = "Saving to gallery\u2026"
        binding.layoutProcessing.root.isVisible = false
        // The save itself starts from the dialog's confirm callback, using the location chosen in
        // that dialog.
        EditorSaveOptions.show(this, { }, {
            saveVideoViewModel.saveVideo(outputPath, videoRawName, saveLocation.path)
        }, saveLocation, false)
    }

    /** Continues a pending save once a render has finished. */
    private fun savePendingMergeIfReady() {
        // Both the PROCESSED and mergedVideoPath observers call this, and pendingSaveWhenReady is
        // cleared before the save starts, so only one of the two calls continues.
        if (!pendingSaveWhenReady || isMergeProcessing) return
        // The timeline changed while the render ran, so the save waits for a current render.
        if (compositionDirty) return renderComposition()
        // If no output exists yet, the flag stays set for the next render.
        val outputPath = mergeVideoViewModel.mergedVideoPath.value ?: return
        pendingSaveWhenReady = false
        if (exportGif) {
            binding.layoutProcessing.root.isVisible = false
            exoPlayer.pause()
            GifExportActivity.open(this, outputPath, videoRawName)
            return
        }
        binding.layoutProcessing.root.isVisible = true
        binding.layoutProcessing.progressExport.isIndeterminate = true
        binding.layoutProcessing.txtPercent.text = ""
        binding.layoutProcessing.txtStage.text = "Saving to gallery\u2026"
        binding.layoutProcessing.root.isVisible = false
        EditorSaveOptions.show(this, { }, {
            saveVideoViewModel.saveVideo(outputPath, videoRawName, saveLocation.path)
        }, saveLocation, false)
    }

    /**
     * The check goes by the file extension, case-insensitively; for example, "B.JPG" counts as an
     * image, while a content URI without an extension counts as video.
     */
    internal fun isImagePath(path: String): Boolean = File(path).extension.lowercase(Locale.ROOT) in setOf("jpg", "jpeg", "png", "webp", "heic", "heif")

    /**
     * Matches the clip by identity. If the player shows the rendered file, the playlist is rebuilt
     * first so the index lines up; an unknown item only triggers the rebuild.
     */
    internal fun playClip(item: VideoItem) {
        val index = adapter.getVideos().indexOfFirst { it === item }
        if (!sequencePreview) mergeVideos()
        if (index >= 0) { exoPlayer.seekTo(index, 0L); exoPlayer.play(); adapter.setPlayingIndex(index) }
    }

    private fun openTimelinePip() {
        // More than five clips is refused with a message, because the collage layout has one slot
        // per item.
        if (videoList.size > 5) { Toast.makeText(this, "Collage supports up to five media items, one per slot. Remove extra items first.", Toast.LENGTH_LONG).show(); return }
        if (isMergeProcessing || videoList.isEmpty()) return
        exoPlayer.pause()
        val payload = JSONArray().apply {
            // Each clip is sent with its path, a video flag and its trim points; trimEndMs 0 is
            // sent as is.
            videoList.forEach { item -> put(JSONObject().apply { put("path", item.path); put("video", !isImagePath(item.path)); put("start", item.trimStartMs); put("end", item.trimEndMs) }) }
        }
        timelinePip.launch(Intent(this, PipCompositionActivity::class.java).putExtra("pip_inputs", payload.toString()))
    }

    private fun chooseToolScope(action: Int) {
        // The GIF tool only switches the save mode; the actual export happens later, when the user
        // saves.
        if (action == R.id.btnGif) {
            exportGif = true
            intent.putExtra(EXPORT_GIF, true)
            return
        }
        if (action == R.id.btnVideoPip) return openTimelinePip()
        // Only these tools offer a whole-video scope, and only when there is more than one clip;
        // all others go straight to the selected clip.
        if (videoList.size > 1 && action in setOf(R.id.btnText, R.id.btnVideoFilters, R.id.btnFadeIn, R.id.btnFadeOut, R.id.btnFadeInOut)) {
            showSharedChoiceDialog(this, "Apply to", listOf("Individual video", "Whole video")) { choice ->
                if (choice == 0) openClipEditor(action) else {
                    pendingWholeTool = action
                    // A stale timeline is rendered first, and the render's observers then open the
                    // editor through openPendingWholeEditor.
                    if (compositionDirty) renderComposition() else openPendingWholeEditor()
                }
            }
        } else openClipEditor(action)
    }

    /**
     * Tool id waiting to open on the whole rendered video; 0 means none is waiting.
     */
    private var pendingWholeTool = 0
    private fun openPendingWholeEditor() {
        // The editor opens only once a render that matches the current timeline has finished and
        // produced a path.
        if (pendingWholeTool == 0 || isMergeProcessing || compositionDirty) return
        val path = mergeVideoViewModel.mergedVideoPath.value ?: return
        val tool = pendingWholeTool
        pendingWholeTool = 0
        // -2 marks the result as covering the whole composition, so clipEditor replaces the entire
        // timeline with it.
        clipEditorIndex = -2
        exoPlayer.pause()
        val file = File(path)
        // The video editors pass mediaType 3 and the photo editor 1, with an id derived from the
        // path's hash.
        clipEditor.launch(
            Intent(this, VideoEditActivity::class.java)
                .putExtra("MediaKey", MediaItemObj(path.hashCode().toLong(), Uri.fromFile(file), file.name, folderPath = file.parent, mediaType = 3))
                .putExtra("merge_clip_editor", true)
                .putExtra("initial_editor_tool", tool)
        )
    }
    /**
     * Video tools are mapped to their photo-editor counterparts; a null mapping means the tool has
     * no photo version, and the editor is not opened.
     */
    private fun openPhotoClip(index: Int, tool: Int) {
        val photoTool = EditorToolMapping.photo(tool)
        if (photoTool == null) {
            Toast.makeText(this, "This tool applies to video clips", Toast.LENGTH_SHORT).show()
            return
        }
        clipEditorIndex = index
        exoPlayer.pause()
        val file = File(videoList[index].path)
        clipEditor.launch(
            Intent(this, PhotoEditActivity::class.java)
                .putExtra("MediaKey", MediaItemObj(file.path.hashCode().toLong(), Uri.fromFile(file), file.name, folderPath = file.parent, mediaType = 1))
                .putExtra("merge_clip_editor", true)
                .putExtra("initial_editor_tool", photoTool)
        )
    }

    /**
     * With no selection, getOrNull(-1) returns null and nothing opens. Photos go to the photo
     * editor instead.
     */
    private fun openClipEditor(tool: Int = 0) {
        val index = adapter.getSelectedIndex()
        val clip = videoList.getOrNull(index) ?: return
        if (isImagePath(clip.path)) return openPhotoClip(index, tool)
        clipEditorIndex = index
        exoPlayer.pause()
        val file = File(clip.path)
        val intent = Intent(this, VideoEditActivity::class.java)
            .putExtra("MediaKey", MediaItemObj(
                clip.path.hashCode().toLong(),
                // Content URIs are passed through; plain paths become file URIs.
                if (clip.path.startsWith("content:")) Uri.parse(clip.path) else Uri.fromFile(file),
                file.name,
                folderPath = file.parent,
                mediaType = 3
            ))
            .putExtra("merge_clip_editor", true)
            .putExtra("initial_editor_tool", tool)
            .putExtra("merge_clip_can_delete", videoList.size > 1)
        // Open the editor already focused on this timeline segment.
        if (clip.trimStartMs > 0L || clip.trimEndMs > 0L) {
            // A trimEndMs of 0 is replaced by the probed source length, or by -1 when no probe has
            // finished yet; for example, start 2000, end 0 and a 9000 ms source send 9000.
            intent.putExtra("trim_start_ms", clip.trimStartMs)
                .putExtra("trim_end_ms", clip.trimEndMs.takeIf { it > 0L } ?: (sourceDurations[clip.path] ?: -1L))
        }
        clipEditor.launch(intent)
    }

    /** Copies picked media into the cache and adds it at [insertAt], or at the end. */
    private suspend fun addPickedMedia(insertAt: Int?, uris: List<Uri>, type: Int) {
        // An empty pick changes nothing and records no history.
        if (uris.isEmpty()) return
        val paths = withContext(Dispatchers.IO) {
            uris.mapNotNull { uri ->
                // Type 1 picks photos and 3 videos; mixed picks go by the content type.
                val video = type == 3 || (type != 1 && contentResolver.getType(uri)?.startsWith("video/") == true)
                // Files that fail to copy are skipped, so a partly failed pick still adds the
                // rest.
                FileUtil.copyUriToTempFile(uri, this@MergeActivity, if (video) "mp4" else "jpg")
            }
        }
        if (paths.isEmpty()) return
        // A null insertAt appends at the end.
        adapter.addVideos(paths, insertAt ?: videoList.size)
        adapter.clearSelection()
        compositionDirty = true
        mergeVideos()
    }

    /**
     * One timeline clip per item: photos last photoDurationMs, videos their source length, read
     * once into sourceDurations. Trims are clamped to the source.
     */
    private fun buildSegments(items: List<VideoItem>, allowTrim: Boolean): List<MergeTimelineClip> = items.map { item ->
        val image = isImagePath(item.path)
        // Videos are probed once per path with MediaMetadataRetriever. A failed probe caches -1
        // and is not retried for that path; every length is then raised to at least 1 ms.
        val source = if (image) mergeVideoViewModel.photoDurationMs else sourceDurations.getOrPut(item.path) {
            val retriever = MediaMetadataRetriever()
            try {
                if (item.path.startsWith("content:")) retriever.setDataSource(this, Uri.parse(item.path)) else retriever.setDataSource(item.path)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
            } catch (e: Exception) {
                -1L
            } finally {
                retriever.release()
            }
        }.coerceAtLeast(1L)
        // Trims are clamped into the source; for example, a 5000 ms source with trimStart 7000
        // gives start 4999, and a trimEnd of 6000 then gives end 5000. Photos always span 0 to
        // their set duration.
        val start = if (image) 0L else item.trimStartMs.coerceIn(0L, source - 1L)
        val end = if (!image && item.trimEndMs > item.trimStartMs) item.trimEndMs.coerceIn(start + 1L, source) else source
        // Only video clips in sequence preview can be trimmed on the bar.
        MergeTimelineClip(source, start, end, allowTrim && !image)
    }

    /**
     * Cancelling the previous job keeps a slower, older probe from overwriting a newer timeline.
     * Items are copied because the probe runs on the IO dispatcher while the list keeps changing.
     */
    private fun configureSegments(items: List<VideoItem>, allowTrim: Boolean) {
        durationJob?.cancel()
        val snapshot = items.map(VideoItem::copy)
        durationJob = lifecycleScope.launch {
            val timeline = withContext(Dispatchers.IO) {
                buildSegments(snapshot, allowTrim)
            }
            // This runs back on the main thread after withContext, so the views can be updated
            // directly.
            binding.mergePlayback.setSegments(timeline)
            // Clip lengths feed the thumbnail strip once the timeline is known.
            if (allowTrim) adapter.setDurations(timeline.map(MergeTimelineClip::length))
        }
    }
}
