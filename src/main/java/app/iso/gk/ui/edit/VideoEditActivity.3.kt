package app.iso.gk.ui.edit

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.showProgress

class VideoEditActivity : ThemedActivity() {

    private lateinit var backgroundWork: EditorBackgroundWork
    private var videoRaw: MediaItemObj? = null

    private val viewportListener = ViewTreeObserver.OnGlobalLayoutListener { updateVideoViewport() }
    private val toolsEnabled: MutableState<Boolean> = mutableStateOf(true)

    // picks an audio file to use as background music
    private val pickAudioLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) editVideoViewModel.setBackgroundMusicUri(uri)
        }

    private fun setObservers() {
        editVideoViewModel.isReady.observe(this) { ready ->
            setEditControlsEnabled(ready)
            // Initial trim is applied once editing is ready and again when the player reports
            // STATE_READY, since either may happen first.
            if (ready) applyInitialTrim()
            binding.layoutProcessing.root.visibility = if (ready) View.GONE else View.VISIBLE
            if (!ready) {
                binding.layoutProcessing.showProgress(EditProgress("Preparing video\u2026"))
                binding.layoutTrimVideo.root.visibility = View.GONE
                binding.layoutCropVideo.root.visibility = View.GONE
            }
        }
        editVideoViewModel.state.observe(this) { state ->
            state ?: return@observe
            when (state) {
                // Previews are stopped and the player paused before processing starts, and the
                // trim panel is hidden while it runs.
                FFmpegProcessState.ON_START -> {
                    binding.layoutProcessing.showProgress(
                        editVideoViewModel.progress.value
                            ?: EditProgress("Preparing video edit\u2026")
                    )
                    stopCropPreview()
                    setCropDonePulse(false)
                    stopTrimPreview()
                    exoPlayer.pause()
                    binding.layoutProcessing.root.visibility = View.VISIBLE
                    binding.layoutTrimVideo.root.visibility = View.GONE
                }
                FFmpegProcessState.PROCESSED -> {
                    openInitialTool()
                    hideCropLayout()
                    // The processing overlay stays up while a save is running, since the save
                    // result hides it.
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
        editVideoViewModel.videoEditedPath.observe(this) { videoEditedPath ->
            editVideoViewModel.setPreviewSpeed(1f)
            updateMotionSpeedControls()
            resetTrimPreviewRange()
            resetCutoutPreviewRanges()
            binding.layoutProcessing.root.visibility = View.GONE
            setFilmstripPath(videoEditedPath)
            val mediaItem = MediaItem.fromUri(videoEditedPath)
            playVideo(mediaItem)
            // Saving starts only when consumeAutoSave returns true.
            if (backgroundWork.consumeAutoSave()) {
                saveVideoViewModel.saveVideo(videoEditedPath, videoRaw?.nameRaw ?: videoRaw?.name)
            }
        }
        editVideoViewModel.progress.observe(this) { progress ->
            binding.layoutProcessing.showProgress(progress)
        }
        saveVideoViewModel.state.observe(this) { saved ->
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
        editVideoViewModel.thumbnailImage.observe(this) { thumbnail ->
            exoPlayer.pause()
            // The crop frame is shown on a still thumbnail while the player is paused.
            binding.layoutCropVideo.cropFrame.setImageBitmap(thumbnail)
            binding.layoutCropVideo.root.visibility = View.VISIBLE
        }
    }

    private fun setEditControlsEnabled(enabled: Boolean) {
        binding.layoutTop.alpha = if (enabled) 1f else 0.55f
        binding.layoutBottom.root.alpha = if (enabled) 1f else 0.55f
        toolsEnabled.value = enabled
    }

    private fun setupPlayerView() {
        binding.playerView.player = exoPlayer
        binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(viewportListener)
    }

    // keeps the player above the topmost visible edit panel
    private fun updateVideoViewport() {
        // Of the visible edit panels, the one with the smallest top is the topmost, so the player
        // sits above it. With no panel visible this is null and the orientation default applies.
        val panel = listOf(
            binding.speedEditPanel,
            binding.layoutTrimVideo.root,
            binding.layoutBackgroundMusic.root
        )
            .filter { it.visibility == View.VISIBLE }
            .minByOrNull { it.top }
        // Zero stands for no ABOVE rule, so in landscape with no panel open the player may use the
        // full height. getRule also returns 0 when no rule is set, which lets the check below
        // match.
        val above = panel?.id ?: if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            R.id.layoutBottom
        } else {
            0
        }
        val params = binding.playerView.layoutParams as RelativeLayout.LayoutParams
        // Returning when the rule already matches keeps layoutParams from being reassigned; each
        // reassignment requests a layout, which fires this global layout listener again.
        if (params.getRule(RelativeLayout.ABOVE) == above) return
        if (above == 0) {
            params.removeRule(RelativeLayout.ABOVE)
        } else {
            params.addRule(RelativeLayout.ABOVE, above)
        }
        binding.playerView.layoutParams = params
    }

    private fun setListeners() {
        // toggles the player between muted and full volume
        binding.playerView.rootView?.findViewById<ImageButton>(R.id.btnVolumeControl).apply {
            setOnClickListener {
                // Only exactly 1 counts as on; any other volume is treated as muted, so the next
                // click sets full volume.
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
                    Player.STATE_READY -> {
                        videoDuration = exoPlayer.duration
                        editVideoViewModel.setVideoDurationMs(videoDuration)
                        // The trim end is reset when it is unset (0 or less) or lies past the end
                        // of the newly loaded file, which may be shorter than the previous one.
                        if (trimEndMs <= 0L || trimEndMs > videoDuration) {
                            resetTrimPreviewRange()
                        }
                        if (cutoutEndTwoMs <= 0L || cutoutEndTwoMs > videoDuration) {
                            resetCutoutPreviewRanges()
                        }
                        editVideoViewModel.setVideoDuration(videoDuration.getDuration())
                        applyInitialTrim()
                    }
                }
            }
        })
        setupCropRatios()
        binding.btnCancelSpeed.setOnClickListener {
            editVideoViewModel.setPreviewSpeed(1f)
            updateMotionSpeedControls()
        }
        binding.btnApplySpeed.setOnClickListener {
            val speed = editVideoViewModel.previewSpeed
            // A speed of 1 would change nothing, so no processing starts.
            if (speed == 1f) return@setOnClickListener
            // The magnitude is always at least 1 and the direction is carried by the action, so
            // 0.5x becomes a magnitude of 2 with SLOW_MOTION and 2x stays 2 with FAST_MOTION.
            editVideoViewModel.setMotionSpeedMagnitude(if (speed < 1f) 1f / speed else speed)
            speedDoneHeartbeat.stop()
            binding.speedEditPanel.visibility = View.GONE
            editVideoViewModel.execute(if (speed < 1f) FFmpegTypeAction.SLOW_MOTION else FFmpegTypeAction.FAST_MOTION)
        }

        binding.layoutCropVideo.cropFrame.setOnCropWindowChangedListener {
            setCropDonePulse(true)
        }

        setupCropToolbar()
        binding.layoutBackgroundMusic.btnProcessAddBackgroundMusic.setOnClickListener {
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
            override fun onProgressChanged(seekBar: SeekBar, volume: Int, fromUser: Boolean) {
                // Only drags by the user are applied, so setting the slider from code does not
                // push a volume into the view model.
                if (!fromUser) return
                // Progress is scaled to a fraction, so a progress of 75 gives 0.75.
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
        val saveLabel = if (intent.getBooleanExtra("merge_clip_editor", false)) {
            app.iso.gk.R.string.done
        } else {
            app.iso.gk.R.string.save
        }
        // The composition is disposed with the view tree lifecycle, which ends with the activity.
        host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        host.setContent {
            GalleryVaultTheme {
                VideoEditorHeader(
                    saveLabel = saveLabel,
                    landscape = landscape,
                    toolsEnabled = toolsEnabled.value,
                    onBack = ::finish,
                    onSave = {
                            libraryMediaId?.let { mediaId ->
                                editVideoViewModel.exportEditedVideo(mediaId, videoRaw?.nameRaw ?: videoRaw?.name)
                                return@VideoEditorHeader
                            }
                            val path = editVideoViewModel.videoEditedPath.value
                            if (path == null) binding.layoutBottom.btnTrimVideo.performClick()
                            else {
                                val name = videoRaw?.nameRaw ?: videoRaw?.name
                                saveVideoViewModel.saveVideo(path, name)
                            }
                    }
                )
            }
        }
    }
}
