/*
 * Creates a new album folder inside a document tree the user picked. The requested name and parent
 * are kept in SavedStateHandle, so they survive process recreation. create consumes pendingName,
 * then runs the checks and directory creation on the IO dispatcher. It records the folder with
 * CreatedAlbums and stores the folder's absolute path in createdPath. busy is true while the work
 * runs, and the outcome is posted once as a SingleEvent holding either the actual folder name or
 * the failure.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.RenamePolicy
import app.iso.gk.utils.SingleEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateAlbumViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {

    var pendingName: String?
        get() = savedState["album_name"]
        set(value) { savedState["album_name"] = value }

    /**
     * Saved as a string, because the Uri is written with toString and read back with toUri.
     */
    var pendingParent: Uri?
        get() = savedState.get<String?>("album_parent")?.toUri()
        set(value) { savedState["album_parent"] = value?.toString() }

    val busy = MutableLiveData(false)
    internal val result = MutableLiveData<SingleEvent<Result<String>>>()

    /**
     * Cleared when a new creation starts and set again only on success.
     */
    var createdPath: String? = null
        private set

    fun create(parentUri: Uri?) {
        // The name is consumed before the other checks, so a null parent or a busy state drops it,
        // and a later call returns at once.
        val name = pendingName ?: return
        pendingName = null
        if (parentUri == null || busy.value == true) return
        createdPath = null
        busy.value = true
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                try {
                    val context = getApplication<Application>()
                    require(RenamePolicy.isValid(name)) { "Enter a valid album name." }
                    // Only trees from the external storage documents provider are accepted, and
                    // their document id is turned into a file path further down.
                    require(parentUri.authority == "com.android.externalstorage.documents") {
                        "Choose a folder on internal storage or your SD card."
                    }
                    // Keeps read and write access to the tree across restarts.
                    context.contentResolver.takePersistableUriPermission(
                        parentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                    val parent = DocumentFile.fromTreeUri(context, parentUri)
                        ?: error("The selected folder is unavailable.")
                    check(parent.isDirectory && parent.canWrite()) { "The selected folder is not writable." }
                    // The comparison ignores case, so an existing "Photos" blocks a new "photos".
                    check(parent.listFiles().none { it.name.equals(name, ignoreCase = true) }) {
                        "An album or file with this name already exists."
                    }
                    val directory = parent.createDirectory(name) ?: error("Could not create the album.")
                    // The provider can name the directory differently from the request, and the
                    // name it actually used is the one reported.
                    val actualName = directory.name ?: name
                    val documentId = DocumentsContract.getDocumentId(directory.uri)
                    val volumeRoot = Environment.getExternalStorageDirectory().absolutePath
                    val path = CreatedAlbums.absolutePath(documentId, volumeRoot)
                        ?: error("Cannot identify the new album location.")
                    CreatedAlbums.remember(context, directory.uri, actualName, path)
                    createdPath = path
                    Result.success(actualName)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // require, check and error all throw exceptions, and the message of each one
                    // travels inside this failure.
                    Result.failure<String>(error)
                }
            }
            // Runs back on the main dispatcher of viewModelScope, so setting value directly is
            // allowed here.
            busy.value = false
            result.value = SingleEvent(outcome)
        }
    }

}
