package app.iso.gk.ui.edit

import android.net.Uri
import android.view.ViewTreeObserver
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.databinding.ActivityVideoEditBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.DoneHeartbeat
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.EditVideoViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.editor.CropRatio

class VideoEditActivity : ThemedActivity() {

    companion object {
        private const val TRIM_PREVIEW_CHECK_INTERVAL_MS = 80L
        const val EXTRA_CREATED_VIDEO = "created_photo_video"
        const val EXTRA_CREATED_PATH = "created_photo_video_path"
        const val EXTRA_INITIAL_TOOL = "initial_editor_tool"
        const val EXTRA_MERGE_CLIP = "merge_clip_editor"
        const val EXTRA_CLIP_CAN_DELETE = "merge_clip_can_delete"
        const val RESULT_CLIP_PATH = "merge_clip_result"
        const val RESULT_CLIP_DELETE = "merge_clip_delete"
        const val EXTRA_TRIM_START_MS = "trim_start_ms"
        const val EXTRA_TRIM_END_MS = "trim_end_ms"
        private val MOTION_SPEEDS = floatArrayOf(0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f)
    }

    /** Which mode the trim panel is in. */
    private enum class TrimPanelMode { TRIM, CUTOUT }

    /**
     * Lazy, because layoutInflater is not usable while the activity's fields are first
     * initialized.
     */
    private val binding by lazy { ActivityVideoEditBinding.inflate(layoutInflater) }
    private val editVideoViewModel: EditVideoViewModel by viewModels()
    private val saveVideoViewModel: SaveVideoViewModel by viewModels()
    private var backgroundWork: EditorBackgroundWork? = null
    private var progressAd: EditorProgressAd? = null
    private var videoRaw: MediaItemObj? = null
    private val exoPlayer: ExoPlayer by lazy {
        // REPEAT_MODE_ONE loops the clip, so a preview keeps running until it is paused.
        DecoderResources.createPlayer(this).apply { repeatMode = Player.REPEAT_MODE_ONE }
    }
    private var resumeFilmstripPlayback = false
    /**
     * Kept in a field so the same instance can be passed to removeOnGlobalLayoutListener later.
     */
    private val viewportListener = ViewTreeObserver.OnGlobalLayoutListener { updateVideoViewport() }

    private var videoDuration by mutableLongStateOf(-1L)
    private var trimDonePulse by mutableStateOf(false)
    private val speedDoneHeartbeat by lazy { DoneHeartbeat(binding.btnApplySpeed) }

    private var cropDonePulse by mutableStateOf(false)

    private var cropPlaying by mutableStateOf(false)

    private var closeTrimTimeSheet: (() -> Unit)? = null

    /**
     * Bound to the main looper, so the polling below runs on the thread the player was built on.
     */
    private val trimPreviewHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // Polls playback while a trim or cutout preview is active.
    private val trimPreviewRunnable = object : Runnable {
        override fun run() {
            // Returning here without reposting ends the polling loop once neither preview is
            // active.
            if (!isTrimPreviewActive()) return
            if (exoPlayer.isPlaying) {
                when (trimPanelMode) {
                    TrimPanelMode.TRIM -> updateTrimPreviewPosition()
                    TrimPanelMode.CUTOUT -> updateCutoutPreviewPosition()
                }
            }
            // Runs even while paused, so a seek made while paused still moves the progress
            // display.
            updateTrimProgress(exoPlayer.currentPosition)
            // Reposts itself every 80 ms until the check above stops it.
            trimPreviewHandler.postDelayed(this, TRIM_PREVIEW_CHECK_INTERVAL_MS)
        }
    }

    private var filmstripUri by mutableStateOf<Uri?>(null)
    private var filmstripPath by mutableStateOf<String?>(null)
    private var filmstripProgress by mutableFloatStateOf(0f)
    private var trimStartMs by mutableLongStateOf(0L)
    private var trimEndMs by mutableLongStateOf(-1L)

    private var trimPanelMode by mutableStateOf(TrimPanelMode.TRIM)
    private val saveLocation = EditorSaveLocation(this)

    private val overwriteController: EditorOverwriteController = EditorOverwriteController(
        this,
        { busy ->
            val layoutProcessing = binding.layoutProcessing
            if (busy) {
                layoutProcessing.showProgress(EditProgress("Updating original…"))
            } else {
                // Hiding the root dismisses the progress shown while busy.
                layoutProcessing.root.visibility = android.view.View.GONE
            }
        },
        { onOverwriteDone(this) }
    )
    private var trimLabelDuration by mutableStateOf("")
    private var trimLabelRange by mutableStateOf(0L to 0L)
    /**
     * One entry per cutout bound, for the start and end of two ranges.
     */
    private var cutoutLabelTimes by mutableStateOf(List(4) { 0L })
    private var cutoutStartOneMs by mutableLongStateOf(0L)
    private var cutoutEndOneMs by mutableLongStateOf(-1L)
    private var cutoutStartTwoMs by mutableLongStateOf(-1L)
    private var cutoutEndTwoMs by mutableLongStateOf(-1L)

    private var initialToolOpened = false
    private var initialTrimApplied = false

    private val headerSpeed = mutableStateOf(1.0f)

    private val toolsEnabled = mutableStateOf(true)
    private val mergeClipEditor: Boolean by lazy { readMergeClipEditor(this) }
    private val canDeleteClip: Boolean by lazy { readCanDeleteClip(this) }
    /**
     * Launchers must be registered before the activity reaches STARTED, which field initialization
     * guarantees.
     */
    private val compositionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCompositionResult(this, result)
        }

    private val pickAudioLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            handlePickedAudio(this, uri)
        }

    private val selectedCropRatio: MutableState<CropRatio> = mutableStateOf(CropRatio.Wide)
}
