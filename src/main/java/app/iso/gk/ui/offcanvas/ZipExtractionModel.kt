/*
 * Holds the form state for extracting a zip archive and runs the extraction. The UI reads ui,
 * changes the mode, folder name and target tree through the setters, then calls run. Run sets
 * busy, extracts on the IO dispatcher while putting each entry name into status, and ends with a
 * summary or an error. While busy is set, edits and new runs are ignored.
 */
package app.iso.gk.ui.offcanvas

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.iso.gk.utils.ZipExtraction
import app.obvoto.shared.screens.ZipExtractionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ZipExtractionModel(app: Application) : AndroidViewModel(app) {
    private val state = MutableStateFlow(ZipExtractionState())
    val ui: StateFlow<ZipExtractionState> = state.asStateFlow()
    var tree: Uri? = null
        private set
    private var initialized = false

    fun initialize(name: String, parent: String?) {
        // Only the first call seeds the state, so later calls keep any edits made since then.
        if (initialized) return
        initialized = true
        // For example, "photos.zip" gives "photos", while ".zip" leaves a blank name and falls
        // back to "Extracted files".
        state.value = ZipExtractionState(
            folderName = name.substringBeforeLast('.').ifBlank { "Extracted files" },
            location = parent ?: "Choose a folder"
        )
    }

    fun selectMode(createFolder: Boolean) = state.update { if (!it.busy) it.copy(createFolder = createFolder) else it }
    fun setFolderName(name: String) = state.update { if (!it.busy) it.copy(folderName = name) else it }
    fun chooseLocation(uri: Uri) { if (state.value.busy) return; tree = uri; state.update { it.copy(location = uri.toString()) } }

    fun run(source: Uri, parent: String?) {
        val input = state.value
        if (input.busy) return
        val destination = tree
        // Inputs are read once before launching, and the folder name is null when folder creation
        // is off.
        val folderName = if (input.createFolder) input.folderName.trim() else null
        state.update { it.copy(busy = true, status = "Extracting…") }
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    ZipExtraction.extract(getApplication(), source, parent, destination, folderName) { name ->
                        state.update { it.copy(status = "Extracting: $name") }
                    }
                }
                state.update { it.copy(status = "Extracted ${result.extracted} files · ${result.skipped} existing files skipped") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                state.update { it.copy(status = "Extraction failed: ${error.message}. Completed files were retained.") }
            } finally {
                // Runs on success, failure and cancellation alike, so the form is never left
                // locked.
                state.update { it.copy(busy = false) }
            }
        }
    }
}
