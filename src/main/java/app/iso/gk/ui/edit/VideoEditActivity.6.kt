package app.iso.gk.ui.edit

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.VideoFilmstrip
import app.iso.gk.ui.edit.video.videoFilmstripPlayheadColor
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.getDuration
import app.obvoto.shared.editor.CropRatio
import app.obvoto.shared.editor.EditorCropRatios
import java.util.Locale
import kotlin.math.abs

class VideoEditActivity : ThemedActivity() {

    companion object {
        private val MOTION_SPEEDS = floatArrayOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
    }

    private enum class TrimPanelMode { TRIM, CUTOUT }

    private var closeTrimTimeSheet: (() -> Unit)? = null


    private var initialToolOpened = false
    private var initialTrimApplied = false
    private val trimPreviewHandler = Handler(Looper.getMainLooper())

    // Keeps playback inside the selected trim or cutout range while the trim panel is open.
    private val trimPreviewRunnable = object : Runnable {
        override fun run() {
            if (!isTrimPreviewActive()) return
            when (trimPanelMode) {
                TrimPanelMode.TRIM -> updateTrimPreviewPosition()
                TrimPanelMode.CUTOUT -> updateCutoutPreviewPosition()
            }
            updateTrimProgress(exoPlayer.currentPosition)
            // Reschedules itself about every 16 ms, roughly one display frame, until
            // isTrimPreviewActive turns false.
            trimPreviewHandler.postDelayed(this, 16L)
        }
    }
    private val selectedCropRatio: MutableState<CropRatio> = mutableStateOf(CropRatio.Free)
    private val headerSpeed: MutableState<Float> = mutableStateOf(1f)

    private fun hideCropLayout() {
        setCropDonePulse(false)
        stopCropPreview()
        binding.layoutCropVideo.root.visibility = View.GONE
        binding.layoutCropVideo.cropFrame.setImageBitmap(null)
    }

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

    private fun adjustMotionSpeed(direction: Int) {
        // Snaps to the nearest preset, so a speed outside the list still steps from its closest
        // neighbour; ties go to the lower index.
        val currentIndex = MOTION_SPEEDS.indices.minBy { index ->
            abs(MOTION_SPEEDS[index] - editVideoViewModel.previewSpeed)
        }
        // Clamped at both ends: stepping up from 2x stays at 2x.
        val nextIndex = (currentIndex + direction).coerceIn(MOTION_SPEEDS.indices)
        editVideoViewModel.previewSpeed = MOTION_SPEEDS[nextIndex]
        updateMotionSpeedControls()
    }

    private fun updateMotionSpeedControls() {
        val speed = editVideoViewModel.previewSpeed
        exoPlayer.setPlaybackSpeed(speed)
        binding.speedEditPanel.visibility = if (speed == 1f) View.GONE else View.VISIBLE
        binding.txtSpeedPreview.text = "Speed preview · ${formatMotionSpeed(speed)}"
        headerSpeed.value = speed
        if (speed != 1f) speedDoneHeartbeat.start() else speedDoneHeartbeat.stop()
    }

    private fun formatMotionSpeed(speed: Float): String {
        // Locale.US keeps '.' as the separator so the trimming works: 0.50 gives "0.5x", 1.00
        // gives "1x", 0.25 gives "0.25x".
        return "${String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.')}x"
    }

    private fun startTrimPreview() {
        // Removing first keeps a single loop; posting twice would run two loops at double rate.
        trimPreviewHandler.removeCallbacks(trimPreviewRunnable)
        if (isTrimPreviewActive()) trimPreviewHandler.post(trimPreviewRunnable)
    }

    private fun stopTrimPreview() { trimPreviewHandler.removeCallbacks(trimPreviewRunnable) }

    private fun isTrimPreviewActive(): Boolean {
        if (binding.layoutTrimVideo.root.visibility != View.VISIBLE || videoDuration <= 0L) return false

        return when (trimPanelMode) {
            TrimPanelMode.TRIM -> trimEndMs > trimStartMs
            // The cutout preview runs only when both ranges are non-empty and the first ends no
            // later than the second starts.
            TrimPanelMode.CUTOUT -> cutoutEndOneMs > cutoutStartOneMs && cutoutEndTwoMs > cutoutStartTwoMs && cutoutEndOneMs <= cutoutStartTwoMs
        }
    }

    private fun openInitialTool() {
        val toolId = intent.getIntExtra("initial_editor_tool", 0)
        // Runs once, only after the raw video is ready and no FFmpeg run is starting; the post
        // delays the tool until the current layout pass.
        if (initialToolOpened || toolId == 0 || editVideoViewModel.rawVideoReady.value != true || editVideoViewModel.processState.value == FFmpegProcessState.ON_START) return
        initialToolOpened = true
        binding.root.post { performVideoTool(toolId) }
    }

    private fun applyInitialTrim() {
        if (initialTrimApplied || videoDuration <= 0L || editVideoViewModel.rawVideoReady.value != true) return
        // Set before validation, so invalid extras are not retried; they fall back to opening the
        // initial tool.
        initialTrimApplied = true
        val startMs = intent.getLongExtra("trim_start_ms", -1L)
        val endMs = intent.getLongExtra("trim_end_ms", -1L)
        // Missing extras default to -1 and fail the start check.
        if (startMs < 0L || endMs <= startMs || endMs > videoDuration) { openInitialTool(); return }
        trimStartMs = startMs; trimEndMs = endMs
        editVideoViewModel.startTimeMs = startMs
        editVideoViewModel.endTimeMs = endMs
        editVideoViewModel.trimDurationMs = endMs - startMs
        editVideoViewModel.startTime = getDuration(startMs)
        editVideoViewModel.endTime = getDuration(endMs)
        editVideoViewModel.trimDuration = getDuration(endMs - startMs)
        // For the merge clip editor the trim is applied at once without showing the panel.
        if (intent.getBooleanExtra("merge_clip_editor", false)) { editVideoViewModel.trimVideo(); return }
        binding.layoutTrimVideo.root.visibility = View.VISIBLE
        applyTrimPanelMode(TrimPanelMode.TRIM)
        setTrimDonePulse(true)
        startTrimPreview()
    }

    private fun resetTrimPreviewRangeIfNeeded() {
        if (trimEndMs <= trimStartMs || trimEndMs > videoDuration) resetTrimPreviewRange()
    }

    private fun resetTrimPreviewRange() {
        trimStartMs = 0L
        // -1 makes the range empty when the duration is unknown, which keeps the preview inactive;
        // the stored duration is clamped to 0.
        trimEndMs = if (videoDuration > 0L) videoDuration else -1L
        editVideoViewModel.startTimeMs = trimStartMs
        editVideoViewModel.endTimeMs = trimEndMs
        editVideoViewModel.trimDurationMs = (trimEndMs - trimStartMs).coerceAtLeast(0L)
    }

    private fun updateTrimProgress(positionMs: Long) {
        // Example: 2500 ms of 10000 ms gives 0.25; clamped because the position can pass the
        // duration.
        if (videoDuration > 0L) setFilmstripProgress((positionMs.toFloat() / videoDuration.toFloat()).coerceIn(0f, 1f))
    }

    private fun updateTrimPreviewPosition() {
        when {
            exoPlayer.currentPosition < trimStartMs -> exoPlayer.seekTo(trimStartMs)
            exoPlayer.currentPosition >= trimEndMs -> exoPlayer.seekTo(trimStartMs)
        }
    }

    private fun updateCutoutPreviewPosition() {
        when {
            exoPlayer.currentPosition < cutoutStartOneMs -> exoPlayer.seekTo(cutoutStartOneMs)
            // Playback jumps over the gap between the two ranges, so the preview plays range one,
            // then range two, then wraps back to range one.
            exoPlayer.currentPosition >= cutoutEndOneMs && exoPlayer.currentPosition < cutoutStartTwoMs -> exoPlayer.seekTo(cutoutStartTwoMs)
            exoPlayer.currentPosition >= cutoutEndTwoMs -> exoPlayer.seekTo(cutoutStartOneMs)
        }
    }

    private fun resetCutoutPreviewRangeIfNeeded() {
        if (cutoutEndTwoMs <= 0L || cutoutEndTwoMs > videoDuration) resetCutoutPreviewRanges()
    }

    private fun resetCutoutPreviewRanges() {
        // With no known duration the ends are set to -1 and the method returns before updating the
        // view model, so it keeps its previous times.
        if (videoDuration <= 0L) {
            cutoutStartOneMs = 0L
            cutoutEndOneMs = -1L
            cutoutStartTwoMs = -1L
            cutoutEndTwoMs = -1L
            return
        }
        cutoutStartOneMs = 0L
        // Default split for a 10000 ms video: 0–4000 and 6000–10000, so the middle 40–60% is the
        // gap.
        cutoutEndOneMs = (videoDuration * 0.40f).toLong()
        cutoutStartTwoMs = (videoDuration * 0.60f).toLong()
        cutoutEndTwoMs = videoDuration
        updateCutoutViewModelTimes()
    }

    internal fun closeTrimPanel() {
        closeTrimTimeSheet?.invoke()
        setTrimDonePulse(false)
        stopTrimPreview()
        // Closing the panel discards both the trim and the cutout selections.
        resetTrimPreviewRange()
        resetCutoutPreviewRanges()
        setFilmstripProgress(0f)
        binding.layoutTrimVideo.root.visibility = View.GONE
    }

    internal fun applyTrimPanelSelection() {
        closeTrimTimeSheet?.invoke()
        setTrimDonePulse(false)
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
        val playheadColor = Color(videoFilmstripPlayheadColor(host.context))
        host.setContent {
            SharedAndroidTheme(host) {
                VideoFilmstrip(
                    uri = editVideoViewModel.media?.uri,
                    durationMs = editVideoViewModel.videoDurationMs,
                    modifier = Modifier.fillMaxSize(),
                    playheadColor = playheadColor
                )
            }
        }
    }

}
