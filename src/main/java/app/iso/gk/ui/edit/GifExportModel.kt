/*
 * Renders a chosen time range of a video into a GIF held in the app cache, then publishes that
 * file when asked. start launches one render job that reports progress through the shared state
 * LiveData and, on success, keeps the result in prepared. save needs prepared and a state that is
 * not busy; it publishes the file, refreshes the library for the new URI and reports completion.
 * cancel stops whichever job is current, and onCleared also deletes the cached GIF.
 */
package app.iso.gk.ui.edit

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditorDestination
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.GifExport
import app.iso.gk.utils.SettingsSharedPrefs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GifExportModel(app: Application) : AndroidViewModel(app) {
    data class State(
        val busy: Boolean = true, val percent: Int = 0,
        val message: String = "Creating GIF…", val uri: Uri? = null, val ready: Boolean = false,
    )

    /**
     * The default State is busy at 0 percent, so observers show progress before the render job
     * posts anything.
     */
    val state = MutableLiveData(State())
    private var job: Job? = null
    private var started = false
    private var sourceName: String? = null
    var prepared: File? = null
        private set

    fun start(media: MediaItemObj, start: Long, end: Long) {
        // Later calls are ignored even after a failed or canceled render, so one instance renders
        // at most once.
        if (started) return
        started = true
        sourceName = media.nameRaw ?: media.name
        job = viewModelScope.launch {
            val ctx = getApplication<Application>()
            val output = File.createTempFile("gif-export-", ".gif", ctx.cacheDir)
            // Temporary copy of a non-file source, removed once rendering ends
            var temp: File? = null
            try {
                // File URIs are read in place by path; any other scheme is first copied to a
                // temporary mp4 on the IO dispatcher.
                val uri = requireNotNull(media.uri); val input = if (uri.scheme == "file") requireNotNull(uri.path) else {
                    val s = withContext(Dispatchers.IO) { FileUtil.copyUriToTempFile(uri, ctx, "mp4") }
                    temp = File(s)
                    s
                }
                requireNotNull(input) { "Cannot read selected video" }
                // postValue is used because it may be called from any thread, unlike the value
                // setter.
                GifExport.render(ctx, input, output, start, end) { state.postValue(State(percent = it)) }
                prepared = output
                state.value = State(false, 100, "GIF ready to save", ready = true)
            } catch (e: Exception) {
                output.delete()
                state.value = State(false, message = if (e is CancellationException) "GIF export canceled" else "Could not create GIF: ${e.message}")
            } finally { temp?.delete() }
        }
    }

    fun save(destination: String?) {
        val file = prepared ?: return
        // A busy state blocks a second save while one is still running.
        if (state.value?.busy == true) return
        state.value = State(percent = 100, message = "Saving GIF…")
        job = viewModelScope.launch {
            try {
                val ctx = getApplication<Application>()
                val target = destination ?: SettingsSharedPrefs.getEditsSaveFolder(ctx)
                // With no destination and no configured folder, GifExport.publish names the file;
                // otherwise "clip.mp4" becomes "clip_GIF_<millis>.gif", and a name without a dot
                // is kept whole.
                val uri = if (target == null) GifExport.publish(ctx, file, sourceName) else {
                    val base = (sourceName ?: "Video").substringBeforeLast('.')
                    val name = "${base}_GIF_${System.currentTimeMillis()}.gif"
                    EditorDestination.publish(ctx, file, target, "image/gif", name)
                }
                (ctx as App).libraryViewModel.refreshMediaUris(listOf(uri))
                DuplicateScanCompletion.saved(ctx, uri, "GIF saved as a copy")
                state.value = State(false, 100, "GIF saved", uri, true)
            } catch (e: Exception) { state.value = State(false, 100, "Could not save GIF: ${e.message}", ready = true) }
        }
    }
    fun cancel() { job?.cancel() }
    override fun onCleared() { job?.cancel(); prepared?.delete(); super.onCleared() }
}
