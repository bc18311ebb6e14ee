/*
 * Runs a video editor screen: an ExoPlayer preview, a tool bar, and panels for trimming or cutting
 * out sections, cropping, previewing speed and adding background music. Each edit is sent to
 * EditVideoViewModel as an FFmpegTypeAction or a dedicated call, and its LiveData (progress,
 * processState, rawVideoReady, pathEdited, thumbnailImage) drives the overlay, the panels and the
 * reloading of the player. The trim and cutout times live here as Compose state and are copied
 * into the view model after every change, so a later trimVideo or cutoutVideo reads the current
 * values. Player readiness sets videoDuration, which gates the handles, pickers and preview loop
 * until a real length is known. Saving goes through SaveVideoViewModel, the overwrite controller,
 * or an activity result when editing a merge clip.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.ui.AspectRatioFrameLayout
import app.iso.gk.R
import app.iso.gk.databinding.ActivityVideoEditBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.DoneHeartbeat
import app.iso.gk.ui.edit.video.TrimTimeSheet
import app.iso.gk.ui.edit.video.VideoFilterSheet
import app.iso.gk.ui.edit.video.loadVideoFilmstrip
import app.iso.gk.ui.edit.video.videoFilmstripPlayheadColor
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.PlaybackControlsPrefs
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.EditVideoViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.editor.CropRatio
import app.obvoto.shared.editor.CutoutTimeBounds
import app.obvoto.shared.editor.EditorCropPlaybackButton
import app.obvoto.shared.editor.EditorCropRatios
import app.obvoto.shared.editor.EditorCutoutBoundaries
import app.obvoto.shared.editor.EditorSelectionRail
import app.obvoto.shared.editor.EditorTrimBoundarySummary
import app.obvoto.shared.editor.EditorVideoPanelToolbar
import app.obvoto.shared.editor.FilmstripLiveControls
import app.obvoto.shared.screens.MediaEditorHeader
import app.obvoto.shared.screens.MediaEditorHeaderTextAction
import app.obvoto.shared.screens.MediaEditorSpeedControls
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoEditActivity : ThemedActivity() {

    companion object {
        /**
         * Period of the trim preview poll. Loop and skip points are checked only this often, so
         * playback can run up to about 80 ms past a boundary before it is sent back.
         */
        private const val TRIM_PREVIEW_CHECK_INTERVAL_MS = 80L
        /**
         * Intent extra and result keys. Several are also read below as literal strings, so
         * changing a value here means changing those literals too.
         */
        const val EXTRA_CREATED_VIDEO = "created_photo_video"
        const val EXTRA_CREATED_PATH = "created_photo_video_path"
        const val EXTRA_INITIAL_TOOL = "initial_editor_tool"
        const val EXTRA_MERGE_CLIP = "merge_clip_editor"
        const val EXTRA_CLIP_CAN_DELETE = "merge_clip_can_delete"
        const val RESULT_CLIP_PATH = "merge_clip_result"
        const val RESULT_CLIP_DELETE = "merge_clip_delete"
        const val EXTRA_TRIM_START_MS = "trim_start_ms"
        const val EXTRA_TRIM_END_MS = "trim_end_ms"
        /**
         * Preview speeds in ascending order, with 1f at index 3. adjustMotionSpeed steps through
         * the indices, and the first and last entries decide when the header's minus and plus
         * buttons are disabled.
         */
        private val MOTION_SPEEDS = floatArrayOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

        /**
         * Returns the time a picker opens on. A cutout handle indexes the four cutout times in the
         * order start one, end one, start two, end two, so handle 2 gives cutoutStartTwoMs. An
         * index outside 0..3 throws. With no handle it returns the trim start or end.
         */
        internal fun trimTimePickerCurrentValue(cutoutHandle: Int?, start: Boolean, activity: VideoEditActivity): Long =
            with(activity) {
                if (cutoutHandle != null) {
                    longArrayOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)[cutoutHandle]
                } else {
                    if (start) trimStartMs else trimEndMs
                }
            }

        /**
         * Gives the allowed picker range. For a trim start the range is 0 up to the end minus
         * minDuration; for a trim end it is the start plus minDuration up to the duration. For
         * example, a 10000 ms video with its end at 8000 and a minimum of 300 lets the start range
         * over 0..7700. Cutout handles get their range from CutoutTimeBounds.
         */
        internal fun trimTimePickerBounds(
            cutoutHandle: Int?,
            start: Boolean,
            activity: VideoEditActivity,
            minDuration: Long
        ): Pair<Long, Long> = with(activity) {
            if (cutoutHandle == null) {
                if (start) 0L to (trimEndMs - minDuration) else (trimStartMs + minDuration) to videoDuration
            } else {
                val values = longArrayOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)
                CutoutTimeBounds.bounds(values, cutoutHandle, videoDuration, minDuration)
            }
        }
    }

    /**
     * Which mode the trim panel is in. The tabs rely on this declaration order: the selected tab
     * comes from the ordinal, and a tab index maps back through entries. Reordering the constants
     * swaps the tabs.
     */
    private enum class TrimPanelMode { TRIM, CUTOUT }

    /**
     * Inflated on first use, which is setContentView in onCreate; every view reference below goes
     * through it.
     */
    private val binding by lazy { ActivityVideoEditBinding.inflate(layoutInflater) }
    private val editVideoViewModel: EditVideoViewModel by viewModels()
    private val saveVideoViewModel: SaveVideoViewModel by viewModels()
    /**
     * Set early in onCreate, because setObservers uses it as the lifecycle owner for most
     * observers and the overlay callbacks read it.
     */
    private lateinit var backgroundWork: EditorBackgroundWork
    private var progressAd: EditorProgressAd? = null
    private var videoRaw: MediaItemObj? = null
    /**
     * Created lazily on first use and released in onDestroy. REPEAT_MODE_ONE loops the whole item,
     * and the trim preview loop tightens that to the selected range.
     */
    private val exoPlayer: ExoPlayer by lazy {
        DecoderResources.createPlayer(this).apply { repeatMode = Player.REPEAT_MODE_ONE }
    }
    // Whether the player was playing when an exact seek started, so it can resume afterwards.
    private var resumeFilmstripPlayback = false
    /**
     * Runs updateVideoViewport on every global layout pass, so the player follows panels as they
     * appear and disappear. It is removed in onDestroy.
     */
    private val viewportListener = ViewTreeObserver.OnGlobalLayoutListener { updateVideoViewport() }

    /**
     * -1 means the length is not known yet. It is set from the player on STATE_READY and reset to
     * -1 when an edited file arrives. Seeks, handle moves, pickers and the preview loop all do
     * nothing while it is not positive.
     */
    private var videoDuration by mutableLongStateOf(-1L)
    private var trimDonePulse by mutableStateOf(false)
    /**
     * Animates the Apply Speed button while a preview speed other than 1 is chosen.
     * updateMotionSpeedControls starts and stops it.
     */
    private val speedDoneHeartbeat by lazy { DoneHeartbeat(binding.btnApplySpeed) }

    /**
     * Set when the crop window is moved. It pulses the crop Done button and is cleared on apply,
     * hide, processing start and pause.
     */
    private var cropDonePulse by mutableStateOf(false)

    /**
     * True while the player renders into the crop preview texture instead of the player view. It
     * gates stopCropPreview and toggles the playback button.
     */
    private var cropPlaying by mutableStateOf(false)

    /**
     * Closes the open trim or cutout time sheet, or is null when no sheet is open. It is invoked
     * before another sheet opens, on a mode change, on apply or close, and on pause.
     */
    private var closeTrimTimeSheet: (() -> Unit)? = null

    /**
     * Bound to the main looper, so the poll runs on the thread that owns the player and the
     * Compose state it writes.
     */
    private val trimPreviewHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // Polls playback while a trim or cutout preview is active.
    private val trimPreviewRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop; startTrimPreview starts it again.
            if (!isTrimPreviewActive()) return
            // Playback is forced back into range only while the player is playing, but the
            // playhead fraction is refreshed on every tick.
            if (exoPlayer.isPlaying) {
                when (trimPanelMode) {
                    TrimPanelMode.TRIM -> updateTrimPreviewPosition()
                    TrimPanelMode.CUTOUT -> updateCutoutPreviewPosition()
                }
            }
            updateTrimProgress(exoPlayer.currentPosition)
            // Reposts itself, which keeps exactly one pending tick as long as callers go through
            // startTrimPreview.
            trimPreviewHandler.postDelayed(this, TRIM_PREVIEW_CHECK_INTERVAL_MS)
        }
    }

    /**
     * Source URI for the filmstrip. filmstripPath replaces it with the edited output file, and
     * both are keys for reloading the thumbnails.
     */
    private var filmstripUri by mutableStateOf<Uri?>(null)
    private var filmstripPath by mutableStateOf<String?>(null)
    private var filmstripProgress by mutableFloatStateOf(0f)
    private var trimStartMs by mutableLongStateOf(0L)
    /**
     * -1 until the duration is known. resetTrimPreviewRange then sets it to the full length.
     */
    private var trimEndMs by mutableLongStateOf(-1L)

    private var trimPanelMode by mutableStateOf(TrimPanelMode.TRIM)
    /**
     * Remembers the folder chosen in the save dialog. Its path goes to saveVideo when a copy is
     * saved.
     */
    private val saveLocation = EditorSaveLocation(this)

    /**
     * The first callback shows the processing overlay while an overwrite runs and hides it
     * afterwards. The second asks the library to re-read the original URI once it has been
     * replaced. The controller is closed only when the activity is finishing.
     */
    internal val overwriteController: EditorOverwriteController = EditorOverwriteController(
        this,
        { busy ->
            val layoutProcessing = binding.layoutProcessing
            if (busy) {
                layoutProcessing.showProgress(EditProgress("Updating original…"))
            } else {
                layoutProcessing.root.visibility = android.view.View.GONE
            }
        },
        { refreshOriginalInLibrary(this) }
    )
    /**
     * Compose-observed label values. updateTrimLabels and updateCutoutLabels fill them, and
     * setupTrimControls reads them.
     */
    private var trimLabelDuration by mutableStateOf("")
    private var trimLabelRange by mutableStateOf(0L to 0L)
    private var cutoutLabelTimes by mutableStateOf(List(4) { 0L })
    /**
     * Cutout times in ms, in the order they must stay for the preview to run: start one < end one
     * <= start two < end two. The -1 values mean no duration is known yet.
     */
    private var cutoutStartOneMs by mutableLongStateOf(0L)
    private var cutoutEndOneMs by mutableLongStateOf(-1L)
    private var cutoutStartTwoMs by mutableLongStateOf(-1L)
    private var cutoutEndTwoMs by mutableLongStateOf(-1L)

    /**
     * One-shot flags, so the tool and trim asked for by the launching intent are applied only
     * once, even though both setup paths can fire again.
     */
    private var initialToolOpened = false
    private var initialTrimApplied = false

    /**
     * Mirrors the view model's previewSpeed as Compose state so the header recomposes when the
     * speed steps.
     */
    private val headerSpeed = mutableStateOf(1.0f)

    /**
     * False while the raw video is being prepared. It disables the header actions and the tool
     * bar, and performVideoTool ignores taps while it is false.
     */
    private val toolsEnabled = mutableStateOf(true)
    private val mergeClipEditor by lazy { intent.getBooleanExtra("merge_clip_editor", false) }
    private val canDeleteClip by lazy { intent.getBooleanExtra("merge_clip_can_delete", false) }
    /**
     * Handles the result of the text and picture-in-picture composition screens. A non-OK result
     * or a missing "pip_result" path is ignored; otherwise the path becomes the new working file
     * through acceptComposition.
     */
    private val compositionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val path = result.data?.getStringExtra("pip_result") ?: return@registerForActivityResult
            editVideoViewModel.acceptComposition(path)
        }

    // picks an audio file to use as background music
    private val pickAudioLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            uri?.let { audioUri ->
                editVideoViewModel.musicPath = FileUtil.copyUriToTempFile(audioUri, baseContext)
                binding.layoutBackgroundMusic.txtAddBackgroundMusic.text =
                    FileUtil.getFileName(audioUri, baseContext)
                binding.layoutBackgroundMusic.btnProcessAddBackgroundMusic.visibility =
                    View.VISIBLE
            }
        }

    /**
     * Starts at Wide and is set back to Wide each time the crop tool opens. The ratio chips read
     * it to show the selection.
     */
    private val selectedCropRatio: MutableState<CropRatio> = mutableStateOf(CropRatio.Wide)

    /**
     * Makes the library pick up the new content after an overwrite. If the item has no URI, the
     * list holds a null.
     */
    private fun refreshOriginalInLibrary(activity: VideoEditActivity) {
        (activity.application as App).libraryViewModel.refreshMediaUris(listOf(activity.videoRaw?.uri))
    }

    /**
     * In merge-clip mode the file goes straight back to the merge screen with no dialog. Otherwise
     * the user chooses between overwriting the original and saving a copy.
     */
    private fun saveVideoChoice(path: String) {
        if (intent.getBooleanExtra("merge_clip_editor", false)) {
            returnMergeClip(path)
            return
        }
        EditorSaveOptions.show(
            this,
            overwrite@{
                val uri = videoRaw?.uri
                // A created video has no original to replace, and neither does an item without a
                // URI, so only a copy is offered.
                if (uri == null || intent.getBooleanExtra("created_photo_video", false)) {
                    showMessage("This is a new video. Use Save a copy.")
                    return@overwrite
                }

                val mime = contentResolver.getType(uri)
                // Only a known non-MP4 type is refused; a null type from the resolver lets the
                // overwrite go ahead.
                if (mime != null && mime != "video/mp4") {
                    showMessage("This video format cannot be overwritten. Save an MP4 copy instead.")
                    return@overwrite
                }
                // Launched in a coroutine because overwriteVideo suspends while it copies on the
                // IO dispatcher.
                lifecycleScope.launch { overwriteVideo(path, uri) }
            },
            {
                // A copy keeps the raw name when there is one, otherwise the display name, and
                // goes to the chosen location.
                saveVideoViewModel.saveVideo(
                    path,
                    videoRaw?.nameRaw ?: videoRaw?.name,
                    saveLocation.path
                )
            },
            saveLocation
        )
    }

    /** Hands a copy of the edited file to the overwrite controller, which owns and deletes it. */
    private suspend fun overwriteVideo(path: String, uri: Uri) {
        // The copy is made off the main thread before the controller gets it.
        val copy = withContext(Dispatchers.IO) { mergeClipOutput(path) }
        overwriteController.request(uri, copy)
    }

    /** Copies the edited file out of the edit session's folder, which goes when this screen does. */
    private fun mergeClipOutput(path: String): File =
        File(path).copyTo(File.createTempFile("edited-video-", ".mp4", cacheDir), overwrite = true)

    /**
     * Shows the overlay, copies the clip on the IO dispatcher, and returns its path under
     * "merge_clip_result". The activity finishes through backgroundWork.whenVisible rather than
     * straight away.
     */
    private fun returnMergeClip(path: String) {
        binding.layoutProcessing.showProgress(EditProgress("Returning edited clip\u2026"))
        lifecycleScope.launch {
            try {
                val output = withContext(Dispatchers.IO) { mergeClipOutput(path) }
                setResult(Activity.RESULT_OK, Intent().putExtra("merge_clip_result", output.path))
                backgroundWork.whenVisible(::finish)
            } catch (e: Exception) {
                backgroundWork.failure()
                // failure() is reported first; cancellation is then rethrown so the coroutine
                // stays cancelled, and only real errors show a message. The finally block hides
                // the overlay in every case.
                if (e is CancellationException) throw e
                showMessage("Could not return the edited clip. Please try again.")
            } finally {
                binding.layoutProcessing.root.visibility = View.GONE
            }
        }
    }

    /**
     * The order matters here. The content view comes first so the views exist, backgroundWork
     * comes before setObservers because it owns most observers, and getExtras runs before the
     * block that starts playback from videoRaw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The three lambdas report to backgroundWork whether the overlay is showing, the stage
        // text, and the export progress. The progress is null while the bar is indeterminate.
        backgroundWork = EditorBackgroundWork(
            this,
            { binding.layoutProcessing.root.visibility == View.VISIBLE },
            { binding.layoutProcessing.txtStage.text.toString() },
            {
                binding.layoutProcessing.progressExport
                    .takeUnless { it.isIndeterminate }
                    ?.progress
            }
        )
        // Clears the player controls backdrop so the video shows through behind the controls.
        binding.playerView.findViewById<View>(R.id.playerControlsBackground)
            ?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        progressAd = EditorProgressAd(this, binding.layoutProcessing.root, AdPlacement.VIDEO_EDITOR)
        backgroundWork.addButton(binding.layoutProcessing.root)

        // Extras are read first, because setupEditorHeader, setupEditorTools and the playback
        // block below all depend on the intent and on videoRaw.
        getExtras()
        setupPlayerView()
        setListeners()
        setupEditorTools()
        setupEditorHeader()
        setupTrimControls()
        setupTrimFilmstrip()
        setObservers()
        // Applies the view model's current preview speed to the player, the panel and the header
        // at start-up.
        updateMotionSpeedControls()

        videoRaw?.apply {
            // Without a URI, onCreate returns here, so no source path is set and nothing plays.
            val videoUri = uri ?: return
            // A created video's path is only trusted when it lies inside the app's cache folder
            val videoPath = intent.getStringExtra("created_photo_video_path")
                ?.takeIf {
                    intent.getBooleanExtra("created_photo_video", false) &&
                        File(it).canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)
                }
                ?: folderPath?.let { File(it, nameRaw ?: "").absolutePath }
            editVideoViewModel.apply {
                sourceFilePath = videoPath
                this.videoUri = videoUri
            }
            filmstripUri = videoUri
            // Formats the item's stored duration for the labels before the player is ready; the
            // exact ms value comes later from STATE_READY.
            val videoDuration = duration.getDuration()
            trimLabelDuration = videoDuration
            binding.layoutTrimVideo.txtEndTime.text = videoDuration
            // Preparing the player leads to STATE_READY, which sets videoDuration and may apply
            // the initial trim.
            playVideo(MediaItem.fromUri(videoUri))
        }
    }

    /**
     * Every observer except the thumbnail one uses backgroundWork as its lifecycle owner; the
     * thumbnail observer is tied to the activity.
     */
    private fun setObservers() {
        editVideoViewModel.progress.observe(backgroundWork) {
            // Progress is shown only while processing is running, so a late value arriving after
            // PROCESSED or ERROR does not reopen the overlay.
            if (editVideoViewModel.processState.value == FFmpegProcessState.ON_START) {
                binding.layoutProcessing.showProgress(it)
            }
        }
        editVideoViewModel.rawVideoReady.observe(backgroundWork) { ready ->
            onRawVideoReady(ready)
        }
        editVideoViewModel.processState.observe(backgroundWork) { state ->
            onProcessState(state)
        }
        editVideoViewModel.pathEdited.observe(backgroundWork) { videoEditedPath ->
            onVideoEdited(videoEditedPath)
        }
        saveVideoViewModel.progress.observe(backgroundWork) {
            onSaveProgress(it)
        }
        saveVideoViewModel.saveVideo.observe(backgroundWork) { saved ->
            onVideoSaved(saved)
        }
        editVideoViewModel.thumbnailImage.observe(this) { thumbnail ->
            showThumbnail(thumbnail)
        }
    }

    /**
     * While the video is not ready, the controls are dimmed and disabled, the overlay shows
     * "Preparing video", and the trim and crop panels are hidden. Once it is ready,
     * applyInitialTrim is tried; it also needs a known duration.
     */
    private fun onRawVideoReady(ready: Boolean) {
        setEditControlsEnabled(ready)
        if (ready) applyInitialTrim()
        binding.layoutProcessing.root.visibility = if (ready) View.GONE else View.VISIBLE
        if (!ready) {
            binding.layoutProcessing.showProgress(EditProgress("Preparing video\u2026"))
            binding.layoutTrimVideo.root.visibility = View.GONE
            binding.layoutCropVideo.root.visibility = View.GONE
        }
    }

    private fun onProcessState(state: FFmpegProcessState?) {
        state ?: return
        when (state) {
            // When an edit starts, the overlay shows the latest progress or a default stage, the
            // crop and trim previews stop, and the player pauses so nothing plays under the
            // overlay.
            FFmpegProcessState.ON_START -> {
                binding.layoutProcessing.showProgress(
                    editVideoViewModel.progress.value
                        ?: EditProgress("Preparing video edit\u2026")
                )
                stopCropPreview()
                cropDonePulse = false
                stopTrimPreview()
                exoPlayer.pause()
                binding.layoutProcessing.root.visibility = View.VISIBLE
                binding.layoutTrimVideo.root.visibility = View.GONE
            }
            FFmpegProcessState.PROCESSED -> {
                // A tool requested by the intent may have been waiting for processing to end, so
                // it is tried here.
                openInitialTool()
                hideCropLayout()
                // The overlay stays up while a save is running, because the save reports its
                // progress there.
                if (!saveVideoViewModel.isSaving) binding.layoutProcessing.root.visibility = View.GONE
            }
            FFmpegProcessState.ERROR -> {
                backgroundWork.failure()
                stopCropPreview()
                binding.layoutProcessing.root.visibility = View.GONE
                Toast.makeText(this@VideoEditActivity, getString(R.string.video_edit_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Loads a newly edited file. The preview speed goes back to 1 so the new file plays at its
     * normal rate.
     */
    private fun onVideoEdited(videoEditedPath: String) {
        editVideoViewModel.previewSpeed = 1f
        updateMotionSpeedControls()
        // The edited file may be longer or shorter, so the ranges wait for its own duration.
        videoDuration = -1L
        // With the duration at -1, both resets park the ranges at 0..-1 and -1 values, so the
        // filmstrip shows rest positions until STATE_READY fills in real ones.
        resetTrimPreviewRange()
        resetCutoutPreviewRanges()
        binding.layoutProcessing.root.visibility = View.GONE
        filmstripPath = videoEditedPath
        val mediaItem = MediaItem.fromUri(videoEditedPath)
        playVideo(mediaItem)
        // When backgroundWork has a pending auto-save, a copy is saved without a location
        // argument.
        if (backgroundWork.consumeAutoSave()) {
            saveVideoViewModel.saveVideo(videoEditedPath, videoRaw?.nameRaw ?: videoRaw?.name)
        }
    }

    private fun onSaveProgress(progress: EditProgress) {
        binding.layoutProcessing.showProgress(progress)
    }

    /**
     * On success the library refreshes the saved URI and DuplicateScanCompletion reports the copy.
     * On failure backgroundWork is told and a toast is shown. The overlay is hidden in both cases.
     */
    private fun onVideoSaved(saved: Boolean) {
        binding.layoutProcessing.root.visibility = View.GONE
        if (saved) {
            backgroundWork.saved()
            (application as App).libraryViewModel.refreshMediaUris(listOf(saveVideoViewModel.savedUri))
            DuplicateScanCompletion.saved(this, saveVideoViewModel.savedUri, "Video saved as a copy")
        }
        else {
            val message = getString(R.string.error_saving_video)
            backgroundWork.failure()
            Toast.makeText(this@VideoEditActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Cropping works on a still frame, so the player pauses and the frame fills the crop view. The
     * crop panel appears only once this thumbnail arrives.
     */
    private fun showThumbnail(thumbnail: android.graphics.Bitmap) {
        exoPlayer.pause()
        binding.layoutCropVideo.cropFrame.setImageBitmap(thumbnail)
        binding.layoutCropVideo.root.visibility = View.VISIBLE
    }

    /**
     * Dims the top bar and the bottom tools to 55% opacity while disabled, on top of the
     * toolsEnabled flag.
     */
    private fun setEditControlsEnabled(enabled: Boolean) {
        binding.layoutTop.alpha = if (enabled) 1f else 0.55f
        binding.layoutBottom.root.alpha = if (enabled) 1f else 0.55f
        toolsEnabled.value = enabled
    }

    private fun setupPlayerView() {
        binding.playerView.player = exoPlayer
        binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // The layout listener is what keeps the player positioned above the visible panel.
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(viewportListener)
    }

    // keeps the player above the topmost visible edit panel
    private fun updateVideoViewport() {
        // Of the visible panels, the one with the smallest top is the topmost, and the player is
        // placed above it.
        val panel = listOf(
            binding.speedEditPanel,
            binding.layoutTrimVideo.root,
            binding.layoutBackgroundMusic.root
        )
            .filter { it.visibility == View.VISIBLE }
            .minByOrNull { it.top }
        // With no panel visible, portrait keeps the player above the bottom tool bar. In
        // landscape, 0 means no ABOVE rule at all.
        val above = panel?.id ?: if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            R.id.layoutBottom
        } else {
            0
        }
        val params = binding.playerView.layoutParams as RelativeLayout.LayoutParams
        // Skips work when the rule is unchanged. Setting layoutParams requests a new layout, which
        // would fire this listener again on every pass.
        if (params.getRule(RelativeLayout.ABOVE) == above) return
        if (above == 0) {
            params.removeRule(RelativeLayout.ABOVE)
        } else {
            params.addRule(RelativeLayout.ABOVE, above)
        }
        // Reassigning the params makes RelativeLayout apply the changed rule.
        binding.playerView.layoutParams = params
    }

    private fun setListeners() {
        // toggles the player between muted and full volume
        binding.playerView.rootView?.findViewById<ImageButton>(R.id.btnVolumeControl)?.apply {
            setOnClickListener {
                val isVolumeOn = exoPlayer.volume == 1f
                exoPlayer.volume = if (isVolumeOn) 0f else 1f
                val nowOn = exoPlayer.volume == 1f
                setImageResource(if (nowOn) R.drawable.ic_volume_on else R.drawable.ic_volume_off)
            }
        }
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                when (playbackState) {
                    // STATE_READY can come again after seeks or buffering. The range checks
                    // therefore keep a user's valid selection and reset only ranges that are unset
                    // (-1) or longer than the current file.
                    Player.STATE_READY -> {
                        videoDuration = exoPlayer.duration
                        editVideoViewModel.setVideoDurationMs(videoDuration)
                        if (trimEndMs <= 0L || trimEndMs > videoDuration) {
                            resetTrimPreviewRange()
                        }
                        if (cutoutEndTwoMs <= 0L || cutoutEndTwoMs > videoDuration) {
                            resetCutoutPreviewRanges()
                        }
                        // The view model gets the length both in ms and as the formatted string
                        // used by its labels.
                        editVideoViewModel.setVideoDuration(videoDuration.getDuration())
                        // One of the two triggers for the intent's trim; the other is
                        // rawVideoReady. Either may come first, so each is tried.
                        applyInitialTrim()
                    }
                }
            }
        })
        setupCropRatios()
        // Cancel only drops the preview back to normal speed; no edit runs.
        binding.btnCancelSpeed.setOnClickListener {
            editVideoViewModel.previewSpeed = 1f
            updateMotionSpeedControls()
        }
        binding.btnApplySpeed.setOnClickListener {
            val speed = editVideoViewModel.previewSpeed
            // At normal speed there is nothing to apply.
            if (speed == 1f) return@setOnClickListener
            // The magnitude is always at least 1, so a slow speed is inverted. For example, 0.25
            // becomes 4 and 0.5 becomes 2, while 1.5 stays 1.5; the action then picks slow or fast
            // motion.
            editVideoViewModel.setMotionSpeedMagnitude(if (speed < 1f) 1f / speed else speed)
            speedDoneHeartbeat.stop()
            binding.speedEditPanel.visibility = View.GONE
            editVideoViewModel.execute(if (speed < 1f) FFmpegTypeAction.SLOW_MOTION else FFmpegTypeAction.FAST_MOTION)
        }

        binding.layoutCropVideo.cropFrame.setOnCropWindowChangedListener {
            cropDonePulse = true
        }

        setupCropToolbar()
        binding.layoutBackgroundMusic.btnProcessAddBackgroundMusic.setOnClickListener {
            // Starts the music edit with the volumes already sent to the view model, then closes
            // and resets the panel.
            editVideoViewModel.addBackgroundMusic()
            resetLayoutBackgroundMusic()
        }

        // for background audio
        binding.layoutBackgroundMusic.btnAddBackgroundAudio.setOnClickListener {
            pickAudioLauncher.launch(arrayOf("audio/*"))
        }

        // for finish
        binding.layoutBackgroundMusic.musicBtnFinish.setOnClickListener {
            resetLayoutBackgroundMusic()
        }

        // for video volume slider
        binding.layoutBackgroundMusic.seekVideoVolume.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Maps the 0..100 bar to 0..1, so 45 becomes 0.45. Changes made by code, such as the
            // reset to 100, return early, so they neither update the label nor reach the view
            // model.
            override fun onProgressChanged(seekBar: SeekBar, volume: Int, fromUser: Boolean) {
                if (!fromUser) return
                val volumeFloat = volume / 100f
                binding.layoutBackgroundMusic.txtVideoVolume.text =
                    getString(R.string.video_volume) + ": $volume%"
                editVideoViewModel.setVideoVolume(volumeFloat)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // for background audio slider
        binding.layoutBackgroundMusic.seekBackgroundMusicVolume.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Same 0..100 to 0..1 mapping for the music track. Its reset value of 10 therefore
            // corresponds to 0.1 when the user has not moved it.
            override fun onProgressChanged(seekBar: SeekBar, volume: Int, fromUser: Boolean) {
                if (!fromUser) return
                val volumeFloat = volume / 100f
                binding.layoutBackgroundMusic.txtBackgroundMusicVolume.text =
                    getString(R.string.background_music_volume) + ": $volume%"
                editVideoViewModel.setMusicVolume(volumeFloat)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    private fun setupEditorHeader() {
        val host = binding.layoutTop
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // When editing a merge clip the save action reads Done, because the result goes back to
        // the merge screen.
        val saveLabel = if (intent.getBooleanExtra("merge_clip_editor", false)) {
            app.iso.gk.R.string.done
        } else {
            app.iso.gk.R.string.save
        }
        // The composition is disposed with the view tree's lifecycle, not when the view detaches.
        host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setupEditorHeader(host, saveLabel, landscape)
    }

    /**
     * The header reads toolsEnabled and headerSpeed inside the composition, so it recomposes when
     * either changes.
     */
    private fun setupEditorHeader(host: ComposeView, saveLabel: Int, landscape: Boolean) {
        host.setContent {
            SharedAndroidTheme(host) {
                val actionsEnabled = toolsEnabled.value
                val currentSpeed = headerSpeed.value
                val speedDescription = formatMotionSpeed(currentSpeed)
                MediaEditorHeader(
                    stringResource(R.string.close),
                    stringResource(R.string.editor_undo),
                    stringResource(R.string.editor_redo),
                    stringResource(saveLabel),
                    painterResource(R.drawable.ic_close),
                    painterResource(R.drawable.ic_undo),
                    painterResource(R.drawable.ic_redo),
                    actionsEnabled,
                    actionsEnabled,
                    // Only available while previewing at normal speed
                    actionsEnabled && currentSpeed == 1f,
                    this@VideoEditActivity::finish,
                    editVideoViewModel::undo,
                    editVideoViewModel::redo,
                    this@VideoEditActivity::performVideoSave,
                    actionsEnabled,
                    if (landscape) 52.dp else 60.dp,
                    { compact ->
                        val resetLabel = stringResource(R.string.reset)
                        // Portrait shows a compact "×" and uses the reset label only as its name;
                        // landscape shows the label as text.
                        MediaEditorHeaderTextAction(
                            label = resetLabel,
                            text = if (landscape) resetLabel else "×",
                            width = if (compact) 38.dp else 48.dp,
                            enabled = actionsEnabled,
                            action = editVideoViewModel::reset,
                        )
                    },
                    { compact ->
                        MediaEditorSpeedControls(
                            value = speedDescription,
                            description = "Preview speed $speedDescription. Press Done to apply.",
                            decreaseLabel = stringResource(R.string.decrease_speed),
                            increaseLabel = stringResource(R.string.increase_speed),
                            minusIcon = painterResource(R.drawable.ic_minus),
                            plusIcon = painterResource(R.drawable.ic_plus),
                            canDecrease = actionsEnabled && currentSpeed > MOTION_SPEEDS.first(),
                            canIncrease = actionsEnabled && currentSpeed < MOTION_SPEEDS.last(),
                            compact = compact,
                            onDecrease = { adjustMotionSpeed(-1) },
                            onIncrease = { adjustMotionSpeed(1) },
                        )
                    },
                )
            }
        }
    }

    /**
     * Picks the file to save. Merge mode returns the current input path. An unedited created video
     * uses its cache path. Otherwise the edited output is used, and with none of these the user is
     * asked to edit first.
     */
    fun performVideoSave() {
        if (intent.getBooleanExtra("merge_clip_editor", false)) {
            editVideoViewModel.inputPath?.let(::saveVideoChoice)
            return
        }
        // The same cache-folder check as in onCreate: the created path is used only when it lies
        // inside the app's cache folder.
        val eligibleCreatedPhotoVideo = intent.getStringExtra("created_photo_video_path")
            ?.takeIf {
                intent.getBooleanExtra("created_photo_video", false) &&
                    File(it).canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)
            }
        when {
            // The created path wins only when the view model has nothing to save; once an edit
            // exists, the edited output is saved instead.
            !editVideoViewModel.canSave() && eligibleCreatedPhotoVideo != null -> saveVideoChoice(eligibleCreatedPhotoVideo)
            editVideoViewModel.canSave() -> editVideoViewModel.pathEdited.value?.let(::saveVideoChoice)
            else -> showMessage(getString(R.string.edit_the_video_before_saving))
        }
    }

    private fun setupEditorTools() {
        // A merge clip cannot start another merge, so that tool is dropped, and a delete tool with
        // id -1 is added after the music tool.
        val tools = if (mergeClipEditor) {
            videoEditorTools.filterNot { tool -> tool.id == R.id.btnMergeVideos }.withToolAfterMusic(
                AndroidEditorTool(
                    id = -1,
                    label = R.string.delete_video,
                    icon = R.drawable.ic_delete,
                ),
            )
        } else {
            videoEditorTools
        }
        val container = binding.layoutBottom.videoEditorTools
        // The tools are laid out vertically when the container sits in a ScrollView. The delete
        // tool (-1) is enabled only when the caller allows deleting the clip.
        container.mountEditorTools(
            tools = tools,
            vertical = container.parent is ScrollView,
            toolbarEnabled = { toolsEnabled.value },
            isEnabled = { it != -1 || canDeleteClip },
            onClick = ::performVideoTool,
        )
    }

    /**
     * Dispatches a tool id from the tool bar or from the launching intent. Taps are ignored while
     * the video is still being prepared.
     */
    internal fun performVideoTool(tool: Int) {
        if (!toolsEnabled.value) return
        when (tool) {
            R.id.btnCrop -> {
                // Resets the crop ratio to Wide and asks for a thumbnail. The thumbnail observer
                // is what shows the crop panel.
                applyVideoCropRatio(CropRatio.Wide)
                editVideoViewModel.getThumbnail()
            }
            R.id.btnTrim -> {
                // Makes sure both ranges fit the current file before the panel shows, then
                // re-applies the current mode, which seeks to the section start, plays, and starts
                // the poll.
                resetTrimPreviewRangeIfNeeded()
                resetCutoutPreviewRangeIfNeeded()
                binding.layoutTrimVideo.root.visibility = View.VISIBLE
                applyTrimPanelMode(trimPanelMode)
                startTrimPreview()
            }
            R.id.btnVideoFilters -> {
                // Filters need the prepared raw video. Playback resumes after the sheet only if it
                // was playing, the screen is still resumed, and no edit has started meanwhile.
                if (editVideoViewModel.rawVideoReady.value != true) return
                val wasPlaying = exoPlayer.isPlaying
                exoPlayer.pause()
                VideoFilterSheet.show(
                    this,
                    editVideoViewModel,
                    exoPlayer.currentPosition,
                    {
                        if (wasPlaying &&
                            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                            editVideoViewModel.processState.value !=
                            FFmpegProcessState.ON_START
                        ) {
                            exoPlayer.play()
                        }
                    },
                )
            }
            R.id.btnFlipHorizontal -> editVideoViewModel.execute(FFmpegTypeAction.FLIP_HORIZONTAL)
            R.id.btnFlipVertical -> editVideoViewModel.execute(FFmpegTypeAction.FLIP_VERTICAL)
            R.id.btnFadeIn -> editVideoViewModel.execute(FFmpegTypeAction.FADE_IN)
            R.id.btnFadeOut -> editVideoViewModel.execute(FFmpegTypeAction.FADE_OUT)
            R.id.btnFadeInOut -> editVideoViewModel.execute(FFmpegTypeAction.FADE_IN_OUT)
            R.id.btnReverse -> editVideoViewModel.execute(FFmpegTypeAction.REVERSE)
            R.id.btnMergeVideos -> {
                // Opens the merge screen with the current working file and closes this editor.
                if (mergeClipEditor) return
                editVideoViewModel.inputPath?.let { source ->
                    startActivity(Intent(this, MergeActivity::class.java).apply {
                        putExtra("MediaKey", source)
                        putExtra("MediaNameKey", videoRaw?.nameRaw ?: videoRaw?.name)
                    })
                    finish()
                }
            }
            R.id.btnVideoPip -> openComposition(isVideo = true)
            R.id.btnPip -> openComposition(isVideo = false)
            R.id.btnText -> {
                val source = editVideoViewModel.inputPath ?: return
                exoPlayer.pause()
                compositionLauncher.launch(
                    Intent(this, TextCompositionActivity::class.java)
                        .putExtra("pip_base", source)
                        .putExtra("pip_base_video", true)
                )
            }
            R.id.btnGif -> {
                // Sends the single current file to the merge screen in GIF export mode, with the
                // raw name or "GIF" as the name.
                editVideoViewModel.inputPath?.let { source ->
                    exoPlayer.pause()
                    startActivity(
                        Intent(this, MergeActivity::class.java)
                            .putStringArrayListExtra(
                                "MediaPathsKey",
                                arrayListOf(source),
                            )
                            .putExtra("export_gif", true)
                            .putExtra("MediaNameKey", videoRaw?.nameRaw ?: "GIF")
                    )
                }
            }
            R.id.btnBackgroundMusic -> binding.layoutBackgroundMusic.root.visibility = View.VISIBLE
            R.id.btnSilent -> editVideoViewModel.execute(FFmpegTypeAction.REMOVE_AUDIO)
            R.id.btnRotate -> editVideoViewModel.execute(FFmpegTypeAction.ROTATE)
            R.id.btnStopMotion -> editVideoViewModel.execute(FFmpegTypeAction.STOP_MOTION)
            // -1 asks to remove the clip being edited from the merge
            -1 -> {
                if (!mergeClipEditor || !canDeleteClip) return
                setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra("merge_clip_delete", true),
                )
                finish()
            }
            else -> findViewById<View>(tool)?.performClick()
        }
    }

    /**
     * The base is always the current working video. isVideo sets whether the overlay is a video,
     * and the overlay mode flag is its opposite.
     */
    private fun openComposition(isVideo: Boolean) {
        val base = editVideoViewModel.inputPath ?: return
        exoPlayer.pause()
        compositionLauncher.launch(
            Intent(this, PipCompositionActivity::class.java)
                .putExtra("pip_base", base)
                .putExtra("pip_base_video", true)
                .putExtra("pip_overlay_video", isVideo)
                .putExtra("pip_overlay_mode", !isVideo)
        )
    }

    /**
     * Hides the music panel and restores its defaults: the label text, the video volume bar at 100
     * and the music bar at 10. The process button stays hidden until a track is picked.
     */
    private fun resetLayoutBackgroundMusic() {
        binding.layoutBackgroundMusic.apply {
            root.visibility = View.GONE
            btnProcessAddBackgroundMusic.visibility = View.GONE
            txtAddBackgroundMusic.text = getString(R.string.add_background_music)
            seekVideoVolume.progress = 100
            seekBackgroundMusicVolume.progress = 10
        }
    }

    /**
     * Close hides the crop panel and resumes playback. Done stops the pulse and any crop preview,
     * then sends the crop rectangle to the view model.
     */
    private fun setupCropToolbar() {
        val host = binding.layoutCropVideo.cropToolbar
        host.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
        )
        host.setContent {
            SharedAndroidTheme(host) {
                val closeDesc = stringResource(R.string.close)
                val doneDesc = stringResource(R.string.done)
                val closeIcon = painterResource(R.drawable.ic_close)
                EditorVideoPanelToolbar(
                    closeDesc,
                    doneDesc,
                    closeIcon,
                    {
                        hideCropLayout()
                        exoPlayer.play()
                    },
                    {
                        cropDonePulse = false
                        stopCropPreview()
                        editVideoViewModel.cropVideo(binding.layoutCropVideo.cropFrame.cropRect)
                    },
                    cropDonePulse,
                    Modifier.fillMaxSize(),
                    true,
                ) {
                    EditorCropPlaybackButton(
                        cropPlaying,
                        ::toggleCropPreview,
                        stringResource(R.string.play_crop),
                        stringResource(R.string.adjust_crop),
                    )
                }
            }
        }
    }

    /**
     * Plays the video cropped. With no bounds from the view model for the current rectangle,
     * nothing happens. The player view is detached so the video renders only into the preview
     * texture, and the frame and ratio bar are hidden while it plays.
     */
    internal fun toggleCropPreview() {
        if (cropPlaying) {
            stopCropPreview()
            return
        }
        val layout = binding.layoutCropVideo
        val bounds = editVideoViewModel.cropBounds(layout.cropFrame.cropRect) ?: return
        cropPlaying = true
        binding.playerView.player = null
        layout.cropPreview.visibility = View.VISIBLE
        layout.cropFrame.visibility = View.INVISIBLE
        layout.cropPreview.showCrop(bounds, editVideoViewModel.cropVideoWidth, editVideoViewModel.cropVideoHeight)
        exoPlayer.setVideoTextureView(layout.cropPreview.texture)
        layout.cropLayoutBottom.visibility = View.INVISIBLE
        exoPlayer.play()
    }

    /**
     * Undoes toggleCropPreview in reverse: pause, release the texture, reattach the player view,
     * and show the frame and controls again. It does nothing when no crop preview is playing.
     */
    private fun stopCropPreview() {
        if (!cropPlaying) return
        cropPlaying = false
        exoPlayer.pause()
        exoPlayer.clearVideoTextureView(binding.layoutCropVideo.cropPreview.texture)
        binding.playerView.player = exoPlayer
        binding.layoutCropVideo.cropPreview.visibility = View.GONE
        binding.layoutCropVideo.cropFrame.visibility = View.VISIBLE
        binding.layoutCropVideo.cropLayoutBottom.visibility = View.VISIBLE
    }
    /**
     * Also drops the thumbnail bitmap from the crop frame and clears the Done pulse.
     */
    private fun hideCropLayout() {
        stopCropPreview()
        binding.layoutCropVideo.root.visibility = View.GONE
        binding.layoutCropVideo.cropFrame.setImageBitmap(null)
        cropDonePulse = false
    }

    /**
     * The ratio chips read selectedCropRatio.value, so they recompose when a ratio is applied.
     */
    private fun setupCropRatios() {
        binding.layoutCropVideo.cropLayoutBottom.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this@apply) {
                    EditorCropRatios(
                        CropRatio.video,
                        selectedCropRatio.value,
                        ::applyVideoCropRatio
                    )
                }
            }
        }
    }

    /**
     * Free removes the fixed ratio; any other ratio locks the window to its width to height.
     */
    internal fun applyVideoCropRatio(ratio: CropRatio) {
        selectedCropRatio.value = ratio
        val frame = binding.layoutCropVideo.cropFrame
        if (ratio == CropRatio.Free) {
            frame.clearAspectRatio()
            frame.setFixedAspectRatio(false)
        } else {
            frame.setFixedAspectRatio(true)
            frame.setAspectRatio(ratio.width, ratio.height)
        }
    }

    /**
     * Finds the entry nearest the current speed, then steps and clamps. For example, from 1x a
     * step of -1 goes from index 3 to 2, giving 0.75; at 2x a step of +1 stays at 2.
     */
    private fun adjustMotionSpeed(direction: Int) {
        val currentIndex = MOTION_SPEEDS.indices.minBy { index ->
            abs(MOTION_SPEEDS[index] - editVideoViewModel.previewSpeed)
        }
        val nextIndex = (currentIndex + direction).coerceIn(MOTION_SPEEDS.indices)
        editVideoViewModel.previewSpeed = MOTION_SPEEDS[nextIndex]
        updateMotionSpeedControls()
    }

    /**
     * One place applies the preview speed to the player, the speed panel (hidden at 1x), its text,
     * the header and the Done heartbeat.
     */
    private fun updateMotionSpeedControls() {
        val speed = editVideoViewModel.previewSpeed
        exoPlayer.setPlaybackSpeed(speed)
        binding.speedEditPanel.visibility = if (speed == 1f) View.GONE else View.VISIBLE
        binding.txtSpeedPreview.text = "Speed preview · ${formatMotionSpeed(speed)}"
        headerSpeed.value = speed
        if (speed != 1f) speedDoneHeartbeat.start() else speedDoneHeartbeat.stop()
    }

    private fun formatMotionSpeed(speed: Float): String {
        // Locale.US keeps the decimal separator a dot so the trims work. For example, 1f becomes
        // "1.00", then "1.", then "1x", and 1.5f becomes "1.5x".
        return "${String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.')}x"
    }

    /**
     * Pending ticks are removed first, so at most one poll loop runs, and it starts only when a
     * valid preview exists.
     */
    private fun startTrimPreview() {
        trimPreviewHandler.removeCallbacks(trimPreviewRunnable)
        if (isTrimPreviewActive()) trimPreviewHandler.post(trimPreviewRunnable)
    }

    private fun stopTrimPreview() { trimPreviewHandler.removeCallbacks(trimPreviewRunnable) }

    /**
     * A preview runs only while the trim panel is visible, the duration is known and the ranges
     * are valid. For a 10000 ms video, the default cutouts 0..4000 and 6000..10000 qualify, while
     * a first range ending after the second starts does not.
     */
    private fun isTrimPreviewActive(): Boolean {
        if (binding.layoutTrimVideo.root.visibility != View.VISIBLE || videoDuration <= 0L) return false

        return when (trimPanelMode) {
            TrimPanelMode.TRIM -> trimEndMs > trimStartMs
            TrimPanelMode.CUTOUT -> cutoutEndOneMs > cutoutStartOneMs && cutoutEndTwoMs > cutoutStartTwoMs && cutoutEndOneMs <= cutoutStartTwoMs
        }
    }

    private fun openInitialTool() {
        val toolId = intent.getIntExtra("initial_editor_tool", 0)
        // Waits for a prepared video and no running edit. The flag is set before the post, so the
        // tool opens at most once.
        if (initialToolOpened || toolId == 0 || editVideoViewModel.rawVideoReady.value != true || editVideoViewModel.processState.value == FFmpegProcessState.ON_START) return
        initialToolOpened = true
        // Posted so the tool opens after the current state handling finishes.
        binding.root.post { performVideoTool(toolId) }
    }

    private fun applyInitialTrim() {
        // The flag is set before the extras are checked, so bad values are never retried.
        if (initialTrimApplied || videoDuration <= 0L || editVideoViewModel.rawVideoReady.value != true) return
        initialTrimApplied = true
        val startMs = intent.getLongExtra("trim_start_ms", -1L)
        val endMs = intent.getLongExtra("trim_end_ms", -1L)
        // Invalid or missing extras fall back to opening the requested tool. For example, start
        // 2000 and end 5000 on a 10000 ms video pass, while an end of 12000 does not.
        if (startMs < 0L || endMs <= startMs || endMs > videoDuration) { openInitialTool(); return }
        trimStartMs = startMs; trimEndMs = endMs
        editVideoViewModel.startTimeMs = startMs
        editVideoViewModel.endTimeMs = endMs
        editVideoViewModel.trimDurationMs = endMs - startMs
        editVideoViewModel.startTime = startMs.getDuration()
        editVideoViewModel.endTime = endMs.getDuration()
        editVideoViewModel.trimDuration = (endMs - startMs).getDuration()
        // A merge clip is trimmed straight away without showing the panel; otherwise the panel
        // opens with Done pulsing and the range playing.
        if (intent.getBooleanExtra("merge_clip_editor", false)) { editVideoViewModel.trimVideo(); return }
        binding.layoutTrimVideo.root.visibility = View.VISIBLE
        applyTrimPanelMode(TrimPanelMode.TRIM)
        trimDonePulse = true
        startTrimPreview()
    }

    private fun resetTrimPreviewRangeIfNeeded() {
        if (trimEndMs <= trimStartMs || trimEndMs > videoDuration) resetTrimPreviewRange()
    }

    /**
     * Selects the whole video. With no known duration the end is -1, and the view model's trim
     * length is clamped to 0.
     */
    private fun resetTrimPreviewRange() {
        trimStartMs = 0L
        trimEndMs = if (videoDuration > 0L) videoDuration else -1L
        editVideoViewModel.startTimeMs = trimStartMs
        editVideoViewModel.endTimeMs = trimEndMs
        editVideoViewModel.trimDurationMs = (trimEndMs - trimStartMs).coerceAtLeast(0L)
    }

    private fun updateTrimProgress(positionMs: Long) {
        // Playhead fraction, for example 2500 ms of 10000 gives 0.25. It keeps its last value
        // while the duration is unknown.
        if (videoDuration > 0L) filmstripProgress = (positionMs.toFloat() / videoDuration.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Keeps playback inside the trim range: before the start, or at or past the end, it jumps back
     * to the start.
     */
    private fun updateTrimPreviewPosition() {
        when {
            exoPlayer.currentPosition < trimStartMs -> exoPlayer.seekTo(trimStartMs)
            exoPlayer.currentPosition >= trimEndMs -> exoPlayer.seekTo(trimStartMs)
        }
    }

    /**
     * Plays the two sections back to back. With 0/4000/6000/10000, a position of 4100 jumps to
     * 6000, and reaching 10000 returns to 0.
     */
    private fun updateCutoutPreviewPosition() {
        when {
            exoPlayer.currentPosition < cutoutStartOneMs -> exoPlayer.seekTo(cutoutStartOneMs)
            exoPlayer.currentPosition >= cutoutEndOneMs && exoPlayer.currentPosition < cutoutStartTwoMs -> exoPlayer.seekTo(cutoutStartTwoMs)
            exoPlayer.currentPosition >= cutoutEndTwoMs -> exoPlayer.seekTo(cutoutStartOneMs)
        }
    }

    private fun resetCutoutPreviewRangeIfNeeded() {
        // An unset (-1 or 0) or too-long end of the second section means the ranges no longer fit
        // the file.
        if (cutoutEndTwoMs <= 0L || cutoutEndTwoMs > videoDuration) resetCutoutPreviewRanges()
    }

    private fun resetCutoutPreviewRanges() {
        // With no duration, the ranges are parked at invalid values and the view model keeps its
        // old times.
        if (videoDuration <= 0L) {
            cutoutStartOneMs = 0L
            cutoutEndOneMs = -1L
            cutoutStartTwoMs = -1L
            cutoutEndTwoMs = -1L
            return
        }
        cutoutStartOneMs = 0L
        // The defaults are the first 40% and the last 40%. For example, 10000 ms gives 0..4000 and
        // 6000..10000.
        cutoutEndOneMs = (videoDuration * 0.40f).toLong()
        cutoutStartTwoMs = (videoDuration * 0.60f).toLong()
        cutoutEndTwoMs = videoDuration
        updateCutoutViewModelTimes()
    }

    /**
     * Discards the panel's changes: both ranges go back to their defaults, the playhead goes to 0,
     * and the panel hides.
     */
    internal fun closeTrimPanel() {
        closeTrimTimeSheet?.invoke()
        trimDonePulse = false
        stopTrimPreview()
        resetTrimPreviewRange()
        resetCutoutPreviewRanges()
        filmstripProgress = 0f
        binding.layoutTrimVideo.root.visibility = View.GONE
    }

    /**
     * The panel stays open here; the ON_START state that follows hides it and pauses playback.
     */
    internal fun applyTrimPanelSelection() {
        closeTrimTimeSheet?.invoke()
        trimDonePulse = false
        when (trimPanelMode) {
            TrimPanelMode.TRIM -> {
                editVideoViewModel.trimVideo()
            }
            TrimPanelMode.CUTOUT -> {
                editVideoViewModel.cutoutVideo()
            }
        }
    }

    private fun setupTrimFilmstrip() {
        val host = binding.layoutTrimVideo.trimFilmstrip
        host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        // The playhead colour is read once from the host's context when the strip is set up.
        val playheadColor = Color(videoFilmstripPlayheadColor(host.context))
        host.setContent {
            TrimFilmstripContent(host, playheadColor)
        }
    }

    /**
     * Render the flat [EditorSelectionRail]: trim / player is two handles, cutout has four.
     *
     * While [videoDuration] is not yet known, the handles sit at rest positions.
     */
    @Composable
    private fun TrimFilmstripContent(host: ComposeView, playheadColor: Color) {
        SharedAndroidTheme(host) {
            // Thumbnails are reloaded when the source or the strip size changes.
            var stripSize by remember { mutableStateOf(IntSize.Zero) }
            val uri = filmstripUri
            val path = filmstripPath
            // Keyed on the source, so a new file clears the old frames straight away rather than
            // showing them until the new ones load.
            var thumbnails by remember(uri, path) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
            val size = stripSize
            // Restarted, with the previous load cancelled, whenever the source or the strip size
            // changes.
            LaunchedEffect(uri, path, size) { thumbnails = loadFilmstripThumbnails(uri, path, stripSize) }

            val isCutout = trimPanelMode == TrimPanelMode.CUTOUT
            val readyTimes = if (isCutout) listOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)
                             else listOf(trimStartMs, trimEndMs)
            // The stored times are used once the duration and a real end time are known.
            val hasDuration = videoDuration > 0L && readyTimes.last() > 0L
            // Boundary fractions in 0..1; fixed rest positions until the duration is known.
            val boundaries = if (hasDuration) readyTimes.map { (it.toFloat() / videoDuration).coerceIn(0f, 1f) }
                             else if (isCutout) listOf(0f, 0.4f, 0.6f, 1f) else listOf(0f, 1f)
            val timelineDescription = stringResource(R.string.editor_video_timeline)

            // The rail is disabled until hasDuration, so the handles cannot move against a
            // placeholder length.
            EditorSelectionRail(
                boundaries = boundaries,
                position = filmstripProgress,
                label = timelineDescription,
                // No separation limits between handles.
                handleBounds = { null },
                onTrim = { _, _ -> },
                onSeek = ::seekFilmstrip,
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { stripSize = it },
                thumbnails = thumbnails,
                liveControls =
                    FilmstripLiveControls(
                        onHandleStart = {
                            stopTrimPreview()
                            exoPlayer.pause()
                        },
                        onHandleMove = ::moveFilmstripHandle,
                        onHandleEnd = {
                            if (isTrimPreviewActive()) {
                                // After a handle is released, a valid range restarts from the
                                // start of the selection.
                                exoPlayer.seekTo(if (isCutout) cutoutStartOneMs else trimStartMs)
                                exoPlayer.play()
                                startTrimPreview()
                            }
                        },
                        onSeekStart = {
                            resumeFilmstripPlayback = exoPlayer.isPlaying
                            stopTrimPreview()
                            exoPlayer.pause()
                            exoPlayer.setSeekParameters(SeekParameters.EXACT)
                        },
                        onSeekEnd = {
                            if (isTrimPreviewActive()) {
                                // Playback resumes only if it was running when the seek began.
                                if (resumeFilmstripPlayback) {
                                    exoPlayer.play()
                                }
                                startTrimPreview()
                            }
                        },
                    ),
                playheadColor = playheadColor,
                enabled = hasDuration,
            )
        }
    }

    /** Frames for the trim strip, sized to the strip; undecodable samples are left out. */
    private suspend fun loadFilmstripThumbnails(uri: Uri?, path: String?, size: IntSize): List<ImageBitmap> =
        loadVideoFilmstrip(applicationContext, uri, path, size.width, size.height).mapNotNull { it?.asImageBitmap() }

    /** Tap: jump the playhead to the tapped fraction of the video. */
    internal fun seekFilmstrip(fraction: Float) {
        if (videoDuration <= 0) return
        // Clamped one ms short of the end. For example, a tap at 1.0 on a 10000 ms video seeks to
        // 9999.
        val timeMs = (videoDuration * fraction).toLong().coerceIn(0, videoDuration - 1)
        exoPlayer.seekTo(timeMs)
        updateTrimProgress(timeMs)
    }

    /**
     * Moves a handle to [fraction] of the video.
     *
     * In trim mode, handle 0 is the start and 1 the end; a move that would leave less than 300 ms
     * (or the whole video, if shorter) selected is ignored. In cutout mode, handles 0..3 are the
     * starts and ends of the two cutout ranges. The player follows the moved handle.
     */
    internal fun moveFilmstripHandle(handle: Int, fraction: Float) {
        if (videoDuration <= 0) return
        // The fraction becomes ms clamped to the video. For example, 0.25 of 10000 gives 2500.
        val target = (videoDuration * fraction).toLong().coerceIn(0L, videoDuration)
        if (trimPanelMode == TrimPanelMode.TRIM) {
            val newStart = if (handle == 0) target else trimStartMs
            val newEnd   = if (handle == 1) target else trimEndMs
            // For example, with the end at 5000, dragging the start to 4800 leaves 200 ms and is
            // ignored. A 200 ms video needs its full 200 ms.
            if (newEnd - newStart < minOf(videoDuration, 300L)) return  // keep at least 300 ms selected
            trimStartMs = newStart
            trimEndMs = newEnd
            updateTrimViewModelTimes()
            updateTrimLabels()
        } else {
            // Move whichever of the four handles is being dragged (0=s1, 1=e1, 2=s2, 3=e2).
            when (handle) {
                0 -> cutoutStartOneMs = target
                1 -> cutoutEndOneMs   = target
                2 -> cutoutStartTwoMs = target
                3 -> cutoutEndTwoMs   = target
            }
            updateCutoutViewModelTimes()
            updateCutoutLabels()
        }
        // Any successful move pulses Done and moves the playhead to the handle.
        trimDonePulse = true
        updateTrimProgress(target)
        exoPlayer.seekTo(target)
    }

    // Keeps the view model's trim times in step with the current trim range.
    private fun updateTrimViewModelTimes() {
        editVideoViewModel.apply {
            startTimeMs = trimStartMs
            endTimeMs = trimEndMs
            // Both the ms values and their formatted strings are set, since the view model keeps
            // each.
            trimDurationMs = trimEndMs - trimStartMs

            startTime = trimStartMs.getDuration()
            endTime = trimEndMs.getDuration()
            trimDuration = (trimEndMs - trimStartMs).getDuration()
        }
    }

    // Builds the trim toolbar with its boundary summary, the cutout boundary list and the trim/cutout tabs.
    private fun setupTrimControls() {
        binding.layoutTrimVideo.apply {
            trimToolbar.apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    SharedAndroidTheme(this@apply) {
                        EditorVideoPanelToolbar(
                            closeLabel = stringResource(R.string.close),
                            doneLabel = stringResource(R.string.done),
                            closeIcon = painterResource(R.drawable.ic_close),
                            onClose = ::closeTrimPanel,
                            onDone = ::applyTrimPanelSelection,
                            pulseDone = trimDonePulse,
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            val labels = trimLabelRange
                            // Start and end labels are only shown in trim mode.
                            EditorTrimBoundarySummary(
                                start = if (trimPanelMode == TrimPanelMode.TRIM) labels.first else null,
                                end = if (trimPanelMode == TrimPanelMode.TRIM) labels.second else null,
                                duration = trimLabelDuration,
                                durationLabel = stringResource(R.string.duration),
                                startLabel = stringResource(R.string.trim_start_time),
                                endLabel = stringResource(R.string.trim_end_time),
                                onStart = { showTrimTimePicker(true) },
                                onEnd = { showTrimTimePicker(false) },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }

            cutoutTimes.apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    SharedAndroidTheme(this@apply) {
                        EditorCutoutBoundaries(
                            times = cutoutLabelTimes,
                            // Even handles are cutout starts, odd handles are cutout ends.
                            onSelect = { handleIndex ->
                                showTrimTimePicker(
                                    start = handleIndex % 2 == 0,
                                    cutoutHandle = handleIndex,
                                )
                            },
                        )
                    }
                }
            }

            toggleTrimMode.apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    SharedAndroidTheme(this@apply) {
                        ConnectedChoiceTabs(
                            labels = listOf(
                                stringResource(R.string.trim),
                                stringResource(R.string.cutout),
                            ),
                            selected = trimPanelMode.ordinal,
                            onSelect = { index -> applyTrimPanelMode(TrimPanelMode.entries[index]) },
                            modifier = Modifier.fillMaxSize(),
                            minimumHeight = 42.dp,
                            selectedColor = Color.White,
                            active = Color.White,
                            outline = Color.White.copy(alpha = 0.48f),
                        )
                    }
                }
            }
        }
    }

    /**
     * Switching modes closes any sheet, shows the cutout list only in cutout mode, refreshes the
     * labels, and starts playing from the mode's first boundary with the poll restarted.
     */
    private fun applyTrimPanelMode(mode: TrimPanelMode) {
        closeTrimTimeSheet?.invoke()
        trimPanelMode = mode
        binding.layoutTrimVideo.cutoutTimes.visibility =
            if (mode == TrimPanelMode.CUTOUT) View.VISIBLE else View.GONE
        stopTrimPreview()
        when (mode) {
            TrimPanelMode.TRIM -> {
                updateTrimLabels()
                exoPlayer.seekTo(trimStartMs)
                updateTrimProgress(trimStartMs)
            }

            TrimPanelMode.CUTOUT -> {
                // The cutout ranges are checked here because trim mode may have been used while
                // the file changed.
                resetCutoutPreviewRangeIfNeeded()
                updateCutoutLabels()
                exoPlayer.seekTo(cutoutStartOneMs)
                updateTrimProgress(cutoutStartOneMs)
            }
        }
        exoPlayer.play()
        startTrimPreview()
    }

    private fun showTrimTimePicker(start: Boolean, cutoutHandle: Int? = null) {
        // Needs a known duration. Trim start and end pickers are ignored in cutout mode, since the
        // summary there has no trim times.
        if (videoDuration <= 0 || (cutoutHandle == null && trimPanelMode != TrimPanelMode.TRIM)) return
        closeTrimTimeSheet?.invoke()
        stopTrimPreview()
        // Playback pauses while the sheet is open; this remembers whether to resume it on dismiss.
        val resumePlayback = exoPlayer.isPlaying
        exoPlayer.pause()
        // Minimum selection of 300 ms, or the whole video if it is shorter, matching the handle
        // drag rule.
        val minDuration = minOf(videoDuration, 300L)

        closeTrimTimeSheet = TrimTimeSheet.show(
            this,
            binding.layoutTrimVideo.trimFilmstripFrame,
            if (cutoutHandle == null) {
                getString(if (start) R.string.trim_start_time else R.string.trim_end_time)
            } else {
                // Handles 0 and 1 belong to section 1, and handles 2 and 3 to section 2.
                val section = cutoutHandle / 2 + 1
                val edge = if (start) "start" else "end"
                "Section $section $edge"
            },
            if (cutoutHandle == null) "trimTimeSheet" else "cutoutTimeSheet",
            trimTimePickerCurrentValueProvider(cutoutHandle, start, this),
            trimTimePickerBoundsProvider(cutoutHandle, start, this, minDuration),
            // Steps to the neighbouring keyframe within the allowed range
            { current, forward, min, max ->
                editVideoViewModel.keyframeStep(current, forward, min, max, videoDuration)
            },
            { value ->
                if (cutoutHandle != null) {
                    when (cutoutHandle) {
                        0 -> cutoutStartOneMs = value
                        1 -> cutoutEndOneMs = value
                        2 -> cutoutStartTwoMs = value
                        3 -> cutoutEndTwoMs = value
                        else -> {}
                    }
                    updateCutoutViewModelTimes()
                    updateCutoutLabels()
                } else {
                    if (start) trimStartMs = value else trimEndMs = value
                    updateTrimViewModelTimes()
                    updateTrimLabels()
                }
                updateTrimProgress(value)
                exoPlayer.seekTo(value)
                trimDonePulse = true
            },
            {
                // On dismiss the sheet reference is cleared, playback returns to the start of the
                // selection, and the poll restarts.
                closeTrimTimeSheet = null
                exoPlayer.seekTo(if (cutoutHandle == null) trimStartMs else cutoutStartOneMs)
                if (resumePlayback) exoPlayer.play()
                startTrimPreview()
            },
            "Previous keyframe",
            "Next keyframe"
        )
    }

    private fun updateTrimLabels() {
        trimLabelRange = trimStartMs to trimEndMs
        // Clamped so an unset end (-1) shows a zero duration instead of a negative one.
        val duration = (trimEndMs - trimStartMs).coerceAtLeast(0L)
        trimLabelDuration = duration.getDuration()
        binding.layoutTrimVideo.txtStartTime.text = trimStartMs.getDuration()
        binding.layoutTrimVideo.txtEndTime.text = trimEndMs.getDuration()
    }

    private fun updateCutoutLabels() {
        cutoutLabelTimes = listOf(
            cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs
        )
        // Sums the two sections, each clamped at 0. For example, 0..4000 and 6000..10000 give 8000
        // ms.
        val duration = (cutoutEndOneMs - cutoutStartOneMs).coerceAtLeast(0L) +
                (cutoutEndTwoMs - cutoutStartTwoMs).coerceAtLeast(0L)
        trimLabelDuration = duration.getDuration()
        binding.layoutTrimVideo.txtStartTime.text = cutoutStartOneMs.getDuration()
        binding.layoutTrimVideo.txtEndTime.text = cutoutEndTwoMs.getDuration()
    }

    /**
     * The view model reads these times when cutoutVideo runs, so they are copied after every
     * change.
     */
    private fun updateCutoutViewModelTimes() {
        editVideoViewModel.cutoutStartOneMs = cutoutStartOneMs
        editVideoViewModel.cutoutEndOneMs = cutoutEndOneMs
        editVideoViewModel.cutoutStartTwoMs = cutoutStartTwoMs
        editVideoViewModel.cutoutEndTwoMs = cutoutEndTwoMs
    }

    private fun getExtras() {
        // The item comes from the "MediaKey" parcelable, using the typed getter on API 33 and
        // above.
        videoRaw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.extras?.getParcelable("MediaKey", MediaItemObj::class.java)
        } else {
            intent.extras?.getParcelable("MediaKey") as MediaItemObj?
        }
        // An edit intent without that item builds one from the data URI, with an id from the URI
        // text and a name from its last path segment.
        if (videoRaw == null && intent.action == Intent.ACTION_EDIT) {
            intent.data?.let { uri ->
                videoRaw = MediaItemObj(
                    id = ExternalDocumentMetadata.stableId(uri.toString()),
                    uri = uri,
                    nameRaw = ExternalDocumentMetadata.safeName(null, uri.lastPathSegment),
                    mediaType = 3
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        stopTrimPreview()
        exoPlayer.pause()
    }

    /**
     * Previews, pulses and the time sheet are stopped before super.onPause, so nothing keeps
     * animating or playing in the background.
     */
    override fun onPause() {
        closeTrimTimeSheet?.invoke()
        cropDonePulse = false
        speedDoneHeartbeat.stop()
        stopCropPreview()
        trimDonePulse = false
        super.onPause()
        stopTrimPreview()
        exoPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        PlaybackControlsPrefs.apply(binding.playerView)
    }

    override fun onDestroy() {
        progressAd?.close()
        progressAd = null
        // isFinishing is false on a configuration change, so the controller is closed only when
        // the screen is really going away.
        if (isFinishing) overwriteController.close()
        speedDoneHeartbeat.stop()
        binding.root.viewTreeObserver.removeOnGlobalLayoutListener(viewportListener)
        trimDonePulse = false
        super.onDestroy()
        stopTrimPreview()
        // The player is released last, after the poll that uses it has been removed.
        exoPlayer.release()
    }

    private fun playVideo(mediaItem: MediaItem) {
        exoPlayer.apply {
            // Replaces any current item and starts from the beginning of the first window. prepare
            // leads to STATE_READY, which sets videoDuration.
            setMediaItem(mediaItem)
            // Playback starts on its own only when backgroundWork.isAway is false.
            playWhenReady = !backgroundWork.isAway
            seekTo(0, 0L)
            prepare()
        }
    }

}
