/*
 * Saves an edited video into shared storage on a background coroutine and reports progress and the
 * final result through LiveData. saveVideo refuses reentry with the isSaving flag, runs the file
 * through ExportWatermark.video, then either publishes it with EditorDestination.publish into the
 * resolved folder or hands off to performSaveVideo. That path creates a MediaStore Downloads row
 * on Android Q and later, or a plain file before Q, and copyVideoToGallery streams the bytes into
 * it. notifyFile and cleanupFailedSave depend on videoUri, videoPath and contentValues, which are
 * set earlier in the same save, so they must run after them.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorDestination
import app.iso.gk.utils.ExportWatermark
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.SettingsSharedPrefs
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveVideoViewModel(application: Application) : AndroidViewModel(application) {
    private var videoUri: Uri? = null
    private var videoPath: String? = null
    private var editedPath: String? = null
    private var contentValues: ContentValues? = null
    private var sourceName: String? = null
    /**
     * Cleared when each save starts and set only after a successful publish or copy, so a null
     * value after a finished save means it failed.
     */
    var savedUri: Uri? = null
        private set
    @Volatile
    var isSaving: Boolean = false
        private set

    val progress = MutableLiveData<EditProgress>()

    private val _saveVideo = MutableLiveData<Boolean>()
    val saveVideo: LiveData<Boolean> = _saveVideo

    /**
     * Returns without doing anything when BackupReadOnly.allow is false or a save is already
     * running. Otherwise the outcome arrives later as true or false on saveVideo.
     */
    fun saveVideo(path: String, sourceName: String?, destination: String? = null) {
        if (!BackupReadOnly.allow(getApplication())) return
        if (isSaving) return
        isSaving = true
        savedUri = null
        // The folder is picked in this order: the explicit destination, then the saved setting,
        // then the app's edits folder, which is created if it is absent.
        val targetFolder: String? = destination ?: SettingsSharedPrefs.getEditsSaveFolder(getApplication())
            ?: ObvoToStorage.editsFolder().also { it.mkdirs() }.path
        // setValue is used here, so the caller must be on the main thread. Later updates from the
        // IO coroutine use postValue.
        progress.value = EditProgress("Saving video…", 0)
        this.editedPath = path
        this.sourceName = sourceName
        viewModelScope.launch(Dispatchers.IO) {
            var createdTempFile: File? = null
            try {
                val createdFile = ExportWatermark.video(
                    getApplication(),
                    File(path)
                ) { percent ->
                    progress.postValue(EditProgress("Applying obvoTo signature…", percent))
                }
                createdTempFile = createdFile
                // Points editedPath at the watermarked copy, so the later copy reads the
                // watermarked bytes rather than the input file.
                editedPath = createdFile.path
                if (targetFolder == null) {
                    performSaveVideo()
                } else {
                    val editedName = FileUtil.getNextEditedVideoFileName(sourceName)
                    savedUri = EditorDestination.publish(
                        getApplication(), createdFile, targetFolder, "video/mp4", editedName
                    )
                    progress.postValue(EditProgress("Video saved", 100))
                    _saveVideo.postValue(true)
                }
            } catch (e: Exception) {
                _saveVideo.postValue(false)
                // Cancellation is rethrown so the coroutine still ends as cancelled. False has
                // already been posted by that point.
                if (e is CancellationException) throw e
            } finally {
                // The temporary output is deleted unless it is the caller's own input path, which
                // is never removed.
                if (createdTempFile != null && createdTempFile.path != path) createdTempFile.delete()
                isSaving = false
            }
        }
    }

    private fun performSaveVideo() {
        try {
            val resolver = getApplication<Application>().contentResolver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues = FileUtil.getVideoContentValues(getApplication(), sourceName)
                // insert returns null when no row could be created. In that case the save is
                // reported as failed and there is nothing to clean up.
                val destinationUri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
                if (destinationUri == null) {
                    _saveVideo.postValue(false)
                    return
                }
                videoUri = destinationUri
                copyVideoToGallery(destinationUri)
            } else {
                val file = File(FileUtil.getVideosFile(), FileUtil.getNextEditedVideoFileName(sourceName))
                videoPath = file.absolutePath
                val uri = Uri.fromFile(file)
                copyVideoToGallery(uri)
            }
        } catch (e: Exception) {
            Log.e("SaveVideoViewModel", "Error saving video", e)
            // Removes the MediaStore row inserted above, if there is one, so a failed copy does
            // not leave an empty entry.
            cleanupFailedSave()
            _saveVideo.postValue(false)
        }
    }

    private fun copyVideoToGallery(destinationUri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        // A null or blank path throws IllegalStateException. performSaveVideo catches it and
        // reports the failure.
        val editedFile = editedPath?.takeIf { it.isNotBlank() } ?: error("Edited video path is missing")
        resolver.openFileDescriptor(destinationUri, "w")?.use { descriptor ->
            File(editedFile).inputStream().use { input ->
                val destination = FileOutputStream(descriptor.fileDescriptor)
                destination.use { output ->
                    val total = File(editedFile).length().coerceAtLeast(1L)
                    var written = 0L
                    var last = -1
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val r = input.read(buffer)
                        if (r < 0) break
                        output.write(buffer, 0, r)
                        written += r
                        // For example, after 1 MiB of a 4 MiB file this gives 25. The cap keeps
                        // the reported value at 99 or below while bytes are still being copied.
                        val pct = (written * 100 / total).toInt().coerceAtMost(99)
                        // Progress is posted only when the whole percent changes, which means at
                        // most about a hundred posts however many buffers are read.
                        if (pct != last) {
                            last = pct
                            progress.postValue(EditProgress("Saving video…", pct))
                        }
                    }
                }
            }
        } ?: error("Cannot open destination video")
        // Runs only after the descriptor and streams are closed, so the file is complete before it
        // is made visible.
        notifyFile()
        savedUri = destinationUri
        _saveVideo.postValue(true)
    }

    private fun notifyFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = videoUri ?: return
            val values = contentValues ?: return
            // The same ContentValues object is reused but cleared, so the update touches nothing
            // except IS_PENDING.
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, false)
            getApplication<Application>().contentResolver.update(uri, values, null, null)
        } else {
            // Before Q, the media scan is what registers the new file path with MediaStore.
            videoPath?.let { path ->
                MediaScannerConnection.scanFile(
                    getApplication(),
                    arrayOf(path),
                    null
                ) { scannedPath, uri ->
                    Log.e("XXX", "Scanned $scannedPath:")
                    Log.e("XXX", "-> uri=$uri")
                }
            }
        }
    }

    private fun cleanupFailedSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            videoUri?.let { getApplication<Application>().contentResolver.delete(it, null, null) }
        }
    }
}
