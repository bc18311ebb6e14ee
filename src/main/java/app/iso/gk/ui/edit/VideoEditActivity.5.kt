package app.iso.gk.ui.edit

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.VideoFilterSheet
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.utils.FileUtil
import app.obvoto.shared.editor.CropRatio
import app.obvoto.shared.editor.EditorCropPlaybackButton
import app.obvoto.shared.editor.EditorVideoPanelToolbar

class VideoEditActivity : ThemedActivity() {

    private var videoRaw: MediaItemObj? = null

    private val toolsEnabled: MutableState<Boolean> = mutableStateOf(false)

    private val compositionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A result without a path is ignored even when RESULT_OK is returned.
        val path = result.data?.getStringExtra("pip_result") ?: return@registerForActivityResult
        editVideoViewModel.acceptComposition(path)
    }

    private val pickAudioLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) {
            it?.let { audioUri ->
                editVideoViewModel.musicPath = FileUtil.copyUriToTempFile(audioUri, baseContext)
                binding.layoutBackgroundMusic.txtAddBackgroundMusic.text =
                    FileUtil.getFileName(audioUri, baseContext)
                binding.layoutBackgroundMusic.btnProcessAddBackgroundMusic.visibility =
                    View.VISIBLE
            }
        }

    internal fun performVideoTool(tool: Int) {
        // Every tool, including the -1 delete request, is ignored until tools are enabled.
        if (!toolsEnabled.value) return
        when (tool) {
            R.id.btnCrop -> {
                applyVideoCropRatio(CropRatio.Wide)
                editVideoViewModel.getThumbnail()
            }
            R.id.btnTrim -> {
                resetTrimPreviewRangeIfNeeded()
                resetCutoutPreviewRangeIfNeeded()
                binding.layoutTrimVideo.root.visibility = View.VISIBLE
                applyTrimPanelMode(trimPanelMode)
                startTrimPreview()
            }
            R.id.btnVideoFilters -> {
                // A null readiness value counts as not ready, so the sheet never opens over an
                // unloaded video.
                if (editVideoViewModel.rawVideoReady.value != true) return
                val wasPlaying = exoPlayer.isPlaying
                exoPlayer.pause()
                VideoFilterSheet.show(
                    this,
                    editVideoViewModel,
                    exoPlayer.currentPosition,
                    {
                        // Playback resumes after the sheet only if it was playing before and the
                        // activity is still resumed. It also stays paused if an FFmpeg job has
                        // started meanwhile.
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
                // Merging is not offered while this screen edits a clip that is already part of a
                // merge.
                if (mergeClipEditor) return
                editVideoViewModel.inputPath?.let { source ->
                    startActivity(Intent(this, MergeActivity::class.java).apply {
                        putExtra("MediaKey", source)
                        // The raw name is preferred, with a fallback to the display name. The
                        // extra may still be null.
                        putExtra("MediaNameKey", videoRaw?.nameRaw ?: videoRaw?.name)
                    })
                    // This screen closes after handing the source to MergeActivity. The GIF export
                    // below keeps it open.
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
                // Deletion is honoured only in the merge clip editor when the clip may be deleted.
                // Otherwise the request does nothing.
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

    private fun resetLayoutBackgroundMusic() {
        binding.layoutBackgroundMusic.apply {
            root.visibility = View.GONE
            btnProcessAddBackgroundMusic.visibility = View.GONE
            txtAddBackgroundMusic.text = getString(R.string.add_background_music)
            // Resets the sliders to their defaults: full video volume and background music at 10.
            seekVideoVolume.progress = 100
            seekBackgroundMusicVolume.progress = 10
        }
    }

    private fun setupCropToolbar() {
        val host = binding.layoutCropVideo.cropToolbar
        // The composition is disposed with the view tree's lifecycle rather than on detach, so it
        // survives the panel being hidden.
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
                        // The Done pulse is cleared before cropping starts.
                        cropDonePulse = false
                        // The preview is stopped before cropping, so the frame is visible again
                        // and the player is back on playerView.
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

    internal fun toggleCropPreview() {
        if (cropPlaying) {
            stopCropPreview()
            return
        }
        val layout = binding.layoutCropVideo
        // If the view model returns no bounds for the current rect, the preview does not start and
        // no state changes.
        val bounds = editVideoViewModel.cropBounds(layout.cropFrame.cropRect) ?: return
        // The player is detached from playerView before its video is routed to the crop preview
        // texture. This way only one view receives the frames while the preview plays.
        cropPlaying = true
        binding.playerView.player = null
        layout.cropPreview.visibility = View.VISIBLE
        layout.cropFrame.visibility = View.INVISIBLE
        layout.cropPreview.showCrop(bounds, editVideoViewModel.cropVideoWidth, editVideoViewModel.cropVideoHeight)
        exoPlayer.setVideoTextureView(layout.cropPreview.texture)
        layout.cropLayoutBottom.visibility = View.INVISIBLE
        exoPlayer.play()
    }

    private fun stopCropPreview() {
        // Guard so repeated calls, such as Done pressed without a running preview, do not pause
        // playback or rewire views.
        if (!cropPlaying) return
        cropPlaying = false
        exoPlayer.pause()
        // The texture is released before playerView gets the player back, so the player ends up
        // rendering only into playerView.
        exoPlayer.clearVideoTextureView(binding.layoutCropVideo.cropPreview.texture)
        binding.playerView.player = exoPlayer
        binding.layoutCropVideo.cropPreview.visibility = View.GONE
        binding.layoutCropVideo.cropFrame.visibility = View.VISIBLE
        binding.layoutCropVideo.cropLayoutBottom.visibility = View.VISIBLE
    }
}
