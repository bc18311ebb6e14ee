package app.iso.gk.ui.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showProgress
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoEditActivity : ThemedActivity() {

    private val saveLocation = EditorSaveLocation()
    private lateinit var backgroundWork: EditorBackgroundWork
    private lateinit var progressAd: EditorProgressAd
    private var videoRaw: MediaItemObj? = null


    private fun refreshOriginalInLibrary(activity: VideoEditActivity) {
        (activity.application as App).libraryViewModel.refreshMediaUris(listOf(activity.videoRaw?.uri))
    }

    private fun saveVideoChoice(path: String) {
        // In merge mode the save options are never shown; the edited path goes back to the caller
        // as the result.
        if (intent.getBooleanExtra("merge_clip_editor", false)) {
            returnMergeClip(path)
            return
        }
        EditorSaveOptions.show(
            this,
            overwrite@{
                val uri = videoRaw?.uri
                // Overwriting needs an existing source Uri, so photo-built videos must be saved as
                // a copy.
                if (uri == null || intent.getBooleanExtra("created_photo_video", false)) {
                    showMessage("This is a new video. Use Save a copy.")
                    return@overwrite
                }

                val mime = contentResolver.getType(uri)
                // An unknown MIME type (null) is still allowed to overwrite; only a known non-MP4
                // type is refused.
                if (mime != null && mime != "video/mp4") {
                    showMessage("This video format cannot be overwritten. Save an MP4 copy instead.")
                    return@overwrite
                }
                lifecycleScope.launch { overwriteVideo(path, uri) }
            },
            {
                saveVideoViewModel.saveVideo(
                    path,
                    videoRaw?.nameRaw ?: videoRaw?.name,
                    saveLocation.path
                )
            },
            saveLocation
        )
    }

    private fun returnMergeClip(path: String) {
        showProgress(
            binding.layoutProcessing,
            EditProgress("Returning edited clip\u2026")
        )
        lifecycleScope.launch {
            try {
                val output = withContext(Dispatchers.IO) { mergeClipOutput(path) }
                setResult(Activity.RESULT_OK, Intent().putExtra("merge_clip_result", output.path))
                backgroundWork.whenVisible(::finish)
            } catch (e: Exception) {
                // Failure is reported before cancellation is rethrown, so a cancelled return is
                // also marked as failed; the finally block hides the progress layout in every
                // case.
                backgroundWork.failure()
                if (e is CancellationException) throw e
                showMessage("Could not return the edited clip. Please try again.")
            } finally {
                binding.layoutProcessing.root.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        backgroundWork = EditorBackgroundWork(
            this,
            { binding.layoutProcessing.root.visibility == View.VISIBLE },
            { binding.layoutProcessing.txtStage.text.toString() },
            {
                // An indeterminate bar reports null instead of its stale progress value.
                binding.layoutProcessing.progressExport
                    .takeUnless { it.isIndeterminate }
                    ?.progress
            }
        )
        binding.playerView.findViewById<View>(R.id.playerControlsBackground)
            ?.setBackgroundColor(Color.TRANSPARENT)
        progressAd = EditorProgressAd(this, binding.layoutProcessing.root, AdPlacement.VIDEO_EDITOR)
        backgroundWork.addButton(binding.layoutProcessing.root)

        getExtras()
        setupPlayerView()
        setListeners()
        setupEditorTools()
        setupEditorHeader()
        setupTrimControls()
        setupTrimFilmstrip()
        setObservers()
        updateMotionSpeedControls()

        videoRaw?.apply {
            // Without a Uri, onCreate returns here after the views and observers are already set
            // up.
            val videoUri = uri ?: return
            // A created video's path is only trusted when it lies inside the app's cache folder
            val videoPath = intent.getStringExtra("created_photo_video_path")
                ?.takeIf {
                    // The separator is appended so a sibling folder sharing the prefix, such as
                    // "cache2", does not match; canonicalPath resolves ".." and symlinks before
                    // the check.
                    intent.getBooleanExtra("created_photo_video", false) &&
                        File(it).canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)
                }
                ?: folderPath?.let { File(it, nameRaw ?: "").absolutePath }
            editVideoViewModel.apply {
                sourceFilePath = videoPath
                this.videoUri = videoUri
            }
            setFilmstripUri(videoUri)
            val videoDuration = duration.getDuration()
            setTrimLabelDuration(videoDuration)
            binding.layoutTrimVideo.txtEndTime.text = videoDuration
            playVideo(MediaItem.fromUri(videoUri))
        }
    }

    private fun setObservers() {
        editVideoViewModel.progress.observe(backgroundWork) {
            // Progress updates only reach the screen while processing is in the ON_START state.
            if (editVideoViewModel.processState.value == FFmpegProcessState.ON_START) {
                showProgress(binding.layoutProcessing, it)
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
        // Unlike the other observers, this one is bound to the activity lifecycle, not
        // backgroundWork.
        editVideoViewModel.thumbnail.observe(this) { thumbnail ->
            showThumbnail(thumbnail)
        }
    }

}
