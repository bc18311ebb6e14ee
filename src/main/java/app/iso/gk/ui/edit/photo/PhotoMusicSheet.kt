/*
 * Lets the user pick an audio track in a bottom sheet, copies it to a cache file and reads its
 * length, then turns the captured photo into a video with that music. setAudio loads the pick on
 * EditorExecution's dispatcher and only then shows the process button; render writes the photo to
 * PNG, calls PhotoMusicExport.create and hands the finished video to ready. The audio field owns
 * the current copy, so whoever clears it takes over deleting it, and the processing flag stops the
 * dismiss listener from deleting a track that a render still uses.
 */
package app.iso.gk.ui.edit.photo

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.databinding.LayoutBackgroundMusicBinding
import app.iso.gk.ui.offcanvas.SharedCheckboxControls
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorExecution
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoMusicSheet(
    private val activity: AppCompatActivity,
    private val choose: () -> Unit,
    private val capture: () -> Bitmap,
    private val progress: (EditProgress?) -> Unit,
    private val ready: (File) -> Unit) {
    private val binding = LayoutBackgroundMusicBinding.inflate(activity.layoutInflater)
    private val dialog = BottomSheetDialog(activity)
    /**
     * Custom length in seconds, editable only while the full-track box is unchecked.
     */
    private val seconds = EditText(activity).apply {
        hint = "Duration in seconds"
        setText("10")
        inputType = android.text.InputType.TYPE_CLASS_NUMBER or
            android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        isEnabled = false
    }
    private var audio: File? = null
    private var durationMs = 0L
    private var fullTrack = true
    private var loading: Job? = null
    private var processing = false

    init {
        binding.txtVideoVolume.visibility = View.GONE
        binding.seekVideoVolume.visibility = View.GONE
        binding.audioView.visibility = View.GONE
        // 100 maps to a gain of 1.0, since render divides the progress by 100f.
        binding.seekBackgroundMusicVolume.progress = 100
        val parent = binding.seekBackgroundMusicVolume.parent as LinearLayout
        SharedCheckboxControls.add(
            parent,
            "Full audio track",
            { fullTrack }) { isChecked ->
            fullTrack = isChecked
            seconds.isEnabled = !isChecked
        }
        parent.addView(seconds)
        binding.btnAddBackgroundAudio.setOnClickListener { choose() }
        binding.musicBtnFinish.setOnClickListener { dialog.dismiss() }
        binding.btnProcessAddBackgroundMusic.setOnClickListener { render() }
        dialog.setContentView(binding.root)
        // Drop the loaded track unless a render is using it.
        dialog.setOnDismissListener {
            if (!processing) {
                loading?.cancel()
                audio?.delete()
                audio = null
            }
        }
    }

    fun show() = dialog.show()

    fun setAudio(uri: Uri) {
        // A new pick cancels any pending load and drops the previous copy; a running render has
        // already taken its track out of audio.
        loading?.cancel()
        audio?.delete()
        audio = null
        binding.btnProcessAddBackgroundMusic.visibility = View.GONE
        binding.txtAddBackgroundMusic.text = "Loading audio…"

        loading = activity.lifecycleScope.launch {
            val temp = File.createTempFile("photo-music-", ".audio", activity.cacheDir)
            try {
                // Both the copy and the metadata read run off the main thread; a missing or
                // non-numeric duration becomes 0.
                durationMs = withContext(EditorExecution.dispatcher) {
                    requireNotNull(activity.contentResolver.openInputStream(uri)).use { input ->
                        temp.outputStream().use(input::copyTo)
                    }
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(temp.path)
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0L
                    } finally {
                        retriever.release()
                    }
                }
                // A zero duration counts as unreadable: the catch deletes the temp file and audio
                // stays null, so render does nothing.
                require(durationMs > 0L)
                audio = temp
                binding.txtAddBackgroundMusic.text = "Selected audio · " +
                    "${durationMs / 1000.0} seconds"
                seconds.setText("%.1f".format(
                    Locale.US,
                    min(10.0, durationMs / 1000.0)))
                binding.btnProcessAddBackgroundMusic.visibility = View.VISIBLE
            } catch (error: Exception) {
                temp.delete()
                // The temp file is deleted first, and then cancellation propagates without the
                // error text or toast, because it only means a newer pick or a dismiss replaced
                // this load.
                if (error is kotlinx.coroutines.CancellationException) throw error
                binding.txtAddBackgroundMusic.text = "Choose another audio file"
                Toast.makeText(activity, "Unable to read this audio", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun render() {
        val track = audio ?: return
        // A typed "2.5" becomes 2500 ms; text that does not parse becomes 0 and is rejected below,
        // as is any value longer than the track.
        val selectedMs = if (fullTrack) durationMs else
            seconds.text.toString().toDoubleOrNull()?.times(1_000)?.toLong() ?: 0L
        if (selectedMs <= 0L || selectedMs > durationMs) {
            seconds.error = "Choose a duration up to ${durationMs / 1000.0} seconds"
            return
        }
        processing = true
        // Clearing audio moves ownership of the file to the coroutine, so neither a new pick nor
        // the dismiss listener can delete it.
        audio = null
        dialog.dismiss()
        progress(EditProgress("Preparing photo and music…"))
        activity.lifecycleScope.launch {
            val frame = File.createTempFile("photo-music-frame-", ".png", activity.cacheDir)
            val video = File.createTempFile("photo-music-video-", ".mp4", activity.cacheDir)
            try {
                val bitmap = capture()
                try {
                    withContext(EditorExecution.dispatcher) {
                        frame.outputStream().use {
                            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
                        }
                    }
                } finally {
                    // The bitmap is recycled once written, even if compression fails, so capture
                    // must return a bitmap nothing else keeps using.
                    bitmap.recycle()
                }
                // A false result from create is treated like an exception: the partial video is
                // deleted and a toast is shown.
                check(PhotoMusicExport.create(
                    frame,
                    track,
                    video,
                    selectedMs,
                    binding.seekBackgroundMusicVolume.progress / 100f) {
                    // Updates are posted to the UI thread, and any that arrive after the finally
                    // block has reset processing are dropped.
                    activity.runOnUiThread { if (processing) progress(EditProgress("Creating photo video…", it)) }
                })
                // The progress display is cleared before the caller takes over the video file.
                progress(null)
                ready(video)
            } catch (error: Exception) {
                video.delete()
                progress(null)
                if (error is kotlinx.coroutines.CancellationException) throw error
                Toast.makeText(activity, "Unable to create photo video", Toast.LENGTH_LONG).show()
            } finally {
                // The frame and the track are deleted on success, failure or cancellation, and
                // processing is reset so later dismisses clean up again.
                frame.delete()
                track.delete()
                processing = false
            }
        }
    }
}
