package app.iso.gk.ui.edit

import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.media3.common.MediaItem
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.TrimTimeSheet
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.PlaybackControlsPrefs
import app.iso.gk.utils.getDuration
import app.obvoto.shared.editor.CutoutTimeBounds

class VideoEditActivity : ThemedActivity() {
    private enum class TrimPanelMode { TRIM, CUTOUT }

    private lateinit var backgroundWork: EditorBackgroundWork
    private var closeTrimTimeSheet: (() -> Unit)? = null
    private var progressAd: EditorProgressAd? = null
    private var videoRaw: MediaItemObj? = null
    private val viewportListener = ViewTreeObserver.OnGlobalLayoutListener {
        // maximumWindowMetrics needs API 30, so on older releases the listener does nothing and
        // never detaches here; onDestroy removes it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@OnGlobalLayoutListener
        val manager = (getSystemService(WINDOW_SERVICE) as WindowManager).maximumWindowMetrics
        // The listener stays attached while the root view is taller than the largest possible
        // window bounds, and removes itself once the layout fits.
        if (binding.root.rootView.height > manager.bounds.height()) {
            editVideoViewModel.deviceEmulator()
        } else {
            binding.root.viewTreeObserver.removeOnGlobalLayoutListener(viewportListener)
        }
    }
    internal val overwriteController: EditorOverwriteController

    private fun applyTrimPanelMode(mode: TrimPanelMode) {
        // Any open time sheet is closed before the mode changes. Preview is stopped before seeking
        // and restarted at the end.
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
        // The trim picker opens only in TRIM mode. A cutout handle opens it in either mode, and
        // nothing opens without a known duration.
        if (videoDuration <= 0 || (cutoutHandle == null && trimPanelMode != TrimPanelMode.TRIM)) return
        closeTrimTimeSheet?.invoke()
        stopTrimPreview()
        // This is read before pausing, because pause() makes isPlaying false.
        val resumePlayback = exoPlayer.isPlaying
        exoPlayer.pause()
        // The shortest allowed span is 300 ms, or the whole video if it is shorter. For a 10000 ms
        // video with the end at 8000, the start may range from 0 to 7700.
        val minDuration = minOf(videoDuration, 300L)

        fun cutoutValues() = longArrayOf(
            cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs
        )

        fun currentValue() = if (cutoutHandle != null) {
            cutoutValues()[cutoutHandle]
        } else {
            if (start) trimStartMs else trimEndMs
        }

        fun bounds(): Pair<Long, Long> = if (cutoutHandle == null) {
            if (start) 0L to (trimEndMs - minDuration) else (trimStartMs + minDuration) to videoDuration
        } else {
            val values = cutoutValues()
            CutoutTimeBounds.bounds(values, cutoutHandle, videoDuration, minDuration)
        }

        closeTrimTimeSheet = TrimTimeSheet.show(
            this,
            binding.layoutTrimVideo.trimFilmstripFrame,
            if (cutoutHandle == null) {
                getString(if (start) R.string.trim_start_time else R.string.trim_end_time)
            } else {
                // Handles 0 and 1 belong to section 1, and 2 and 3 to section 2. The start or end
                // label comes from the start flag, not from the handle.
                val section = cutoutHandle / 2 + 1
                val edge = if (start) "start" else "end"
                "Section $section $edge"
            },
            if (cutoutHandle == null) "trimTimeSheet" else "cutoutTimeSheet",
            ::currentValue,
            ::bounds,
            // Steps to the neighbouring keyframe within the allowed range
            { current, forward, min, max ->
                editVideoViewModel.keyframeStep(current, forward, min, max, videoDuration)
            },
            { value ->
                if (cutoutHandle != null) {
                    // These indices follow the same order as cutoutValues().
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
                // The closer is cleared so later callers do not invoke a sheet that has already
                // closed.
                closeTrimTimeSheet = null
                exoPlayer.seekTo(if (cutoutHandle == null) trimStartMs else cutoutStartOneMs)
                // Playback resumes only if it was playing when the picker opened.
                if (resumePlayback) exoPlayer.play()
                startTrimPreview()
            },
            "Previous keyframe",
            "Next keyframe"
        )
    }

    private fun updateTrimLabels() {
        trimLabelRange = trimStartMs to trimEndMs
        val duration = (trimEndMs - trimStartMs).coerceAtLeast(0L)
        trimLabelDuration = getDuration(duration)
        binding.layoutTrimVideo.txtStartTime.text = getDuration(trimStartMs)
        binding.layoutTrimVideo.txtEndTime.text = getDuration(trimEndMs)
    }

    private fun updateCutoutLabels() {
        cutoutLabelTimes = listOf(
            cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs
        )
        // Each section is clamped at zero before the two are added. For example, 1000–3000 plus
        // 5000–6000 gives 3000.
        val duration = (cutoutEndOneMs - cutoutStartOneMs).coerceAtLeast(0L) +
                (cutoutEndTwoMs - cutoutStartTwoMs).coerceAtLeast(0L)
        trimLabelDuration = getDuration(duration)
        binding.layoutTrimVideo.txtStartTime.text = getDuration(cutoutStartOneMs)
        binding.layoutTrimVideo.txtEndTime.text = getDuration(cutoutEndTwoMs)
    }

    private fun updateCutoutViewModelTimes() {
        editVideoViewModel.cutoutStartOneMs = cutoutStartOneMs
        editVideoViewModel.cutoutEndOneMs = cutoutEndOneMs
        editVideoViewModel.cutoutStartTwoMs = cutoutStartTwoMs
        editVideoViewModel.cutoutEndTwoMs = cutoutEndTwoMs
    }

    private fun getExtras() {
        videoRaw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.extras?.getParcelable("MediaKey", MediaItemObj::class.java)
        } else {
            intent.extras?.getParcelable("MediaKey") as MediaItemObj?
        }
        // Without the parcelable, an ACTION_EDIT intent's data URI is used to build the item.
        if (videoRaw == null && intent.action == Intent.ACTION_EDIT) {
            intent.data?.let { uri ->
                videoRaw = MediaItemObj(
                    stableId = ExternalDocumentMetadata.stableId(uri.toString()),
                    uri = uri,
                    displayName = ExternalDocumentMetadata.safeName(null, uri.lastPathSegment),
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
        // The overwrite controller is closed only when the activity is really finishing, not when
        // it is recreated.
        if (isFinishing) overwriteController.close()
        speedDoneHeartbeat.stop()
        binding.root.viewTreeObserver.removeOnGlobalLayoutListener(viewportListener)
        trimDonePulse = false
        super.onDestroy()
        stopTrimPreview()
        exoPlayer.release()
    }

    private fun playVideo(mediaItem: MediaItem) {
        exoPlayer.apply {
            setMediaItem(mediaItem)
            // Playback starts on its own only when backgroundWork.isAway() is false.
            playWhenReady = !backgroundWork.isAway()
            seekTo(0, 0L)
            prepare()
        }
    }

    companion object
}
