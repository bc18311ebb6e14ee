package app.iso.gk.ui.edit

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.media3.exoplayer.SeekParameters
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.obvoto.shared.editor.EditorSelectionRail
import app.obvoto.shared.editor.FilmstripLiveControls

class VideoEditActivity : ThemedActivity() {

    // Whether the player was playing when an exact seek started, so it can resume afterwards.
    private var resumeFilmstripPlayback = false

    private enum class TrimPanelMode {
        TRIM,
        CUTOUT,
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
            // Keyed on the source, so a new video starts with an empty strip and not the old
            // frames.
            var thumbnails by remember(uri, path) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
            val size = stripSize
            // A new key cancels a load still running for the old source or size.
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

            EditorSelectionRail(
                boundaries = boundaries,
                progress = filmstripProgress,
                contentDescription = timelineDescription,
                // No separation limits between handles.
                separationRange = { null },
                onHandleDragged = { _, _ -> },
                onSeek = ::seekFilmstrip,
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { stripSize = it },
                thumbnails = thumbnails,
                liveControls =
                    FilmstripLiveControls(
                        onPause = {
                            stopTrimPreview()
                            exoPlayer.pause()
                        },
                        onHandleDragged = ::moveFilmstripHandle,
                        onPlayFromHandle = {
                            if (isTrimPreviewActive()) {
                                // Replay starts from the first boundary: trim start, or the first
                                // cutout start.
                                exoPlayer.seekTo(if (isCutout) cutoutStartOneMs else trimStartMs)
                                exoPlayer.play()
                                startTrimPreview()
                            }
                        },
                        onSeekExact = {
                            resumeFilmstripPlayback = exoPlayer.isPlaying
                            stopTrimPreview()
                            exoPlayer.pause()
                            exoPlayer.setSeekParameters(SeekParameters.EXACT)
                        },
                        onResumePreview = {
                            if (isTrimPreviewActive()) {
                                // Playback resumes only if it was playing when the exact seek
                                // began.
                                if (resumeFilmstripPlayback) {
                                    exoPlayer.play()
                                }
                                startTrimPreview()
                            }
                        },
                    ),
                playheadColor = playheadColor,
                durationKnown = hasDuration,
            )
        }
    }

    /** Tap: jump the playhead to the tapped fraction of the video. */
    private fun seekFilmstrip(fraction: Float) {
        // Also keeps coerceIn from getting an empty range (0..-1), which would throw.
        if (videoDuration <= 0) return
        // The upper bound is one below the duration, so a tap at fraction 1.0 on a 10000 ms video
        // seeks to 9999, not 10000.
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
    private fun moveFilmstripHandle(handle: Int, fraction: Float) {
        if (videoDuration <= 0) return
        // Unlike a tap, a handle may sit exactly at the duration.
        val target = (videoDuration * fraction).toLong().coerceIn(0L, videoDuration)
        if (trimPanelMode == TrimPanelMode.TRIM) {
            val newStart = if (handle == 0) target else trimStartMs
            val newEnd   = if (handle == 1) target else trimEndMs
            // A move that crosses the handles gives a negative span and is ignored too. For a 200
            // ms video the bound is 200, so only the full selection is allowed.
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
        setTrimDonePulse(true)
        updateTrimProgress(target)
        exoPlayer.seekTo(target)
    }

    companion object
}
