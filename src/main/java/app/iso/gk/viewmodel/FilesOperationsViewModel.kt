/*
 * Creates folders, builds recycle plans and moves or copies files and folder trees on shared
 * storage, reporting through LiveData. The create and transfer actions share one pattern: return
 * early when busy, do the file work on the IO dispatcher, post a status message, bump the changes
 * counter and ask the library view model to refresh album metadata. A transfer first validates
 * every source and creates the destination folders, then hands the collected items to
 * MoveMediaViewModel.moveOrganizerMatches. recyclePlan only gathers items and albums for a caller
 * and deletes nothing.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.FolderRenamePaths
import app.iso.gk.utils.RenamePolicy
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.io.relativeTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilesOperationsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Set to true on the main thread before launching, so a second create or transfer call returns
     * at once until the first finishes; recyclePlan does not check it.
     */
    val busy = MutableLiveData(false)
    val status = MutableLiveData<String?>()
    /**
     * Rises by one after every create or transfer, whether it succeeded or not, so observers can
     * reload even when the status text repeats.
     */
    val changes = MutableLiveData(0)

    data class RecyclePlan(val items: List<MediaItemObj>, val folders: List<Album>)
    /**
     * roots holds the selected source directories, folders pairs each source directory with its
     * destination in traversal order, and targets maps a source folder path to its destination
     * folder path.
     */
    private data class TransferPlan(
        val roots: List<File>,
        val folders: List<Pair<File, File>>,
        val items: List<MediaItemObj>,
        val targets: Map<String, String>
    )

    /**
     * A null value counts as 0; it uses the value setter, so it must run on the main thread.
     */
    private fun changed() { changes.value = (changes.value ?: 0) + 1 }

    fun create(parent: String, name: String) {
        if (busy.value == true) return
        busy.value = true
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Each failed require, check or error becomes a failed Result, whose message is
                // shown as the status.
                runCatching {
                    val c = getApplication<Application>()
                    if (!FileAccessPrompt.hasRequiredAccess(c)) error("All files access is needed")
                    require(RenamePolicy.isValid(name)) { "Enter a valid folder name" }
                    val roots = FileBrowser.roots(c).map { it.path }
                    val parentFolder = FileBrowser.checked(parent, roots)
                    if (!parentFolder.isDirectory) error("The parent folder is unavailable")
                    val folder = File(parentFolder, name)
                    // Checked before mkdir so a name clash gets its own message; mkdir creates
                    // only the last level, and the parent was already confirmed as a directory.
                    if (folder.exists()) error("A file or folder already uses that name")
                    check(folder.mkdir()) { "Could not create the folder. Check folder access" }
                    // When no document id is found, the folder still exists but CreatedAlbums is
                    // not told about it.
                    FolderRenamePaths.documentId(folder.path)?.let { documentId ->
                        val uri = DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents",
                            documentId
                        )
                        CreatedAlbums.remember(c, uri, name, folder.path)
                    }
                    folder
                }
            }
            // For example, a folder named Trips yields "Created Trips".
            status.value = result.fold({ "Created ${it.name}" }) { it.message ?: "Could not create folder" }
            busy.value = false
            changed()
            (getApplication<Application>() as App).libraryViewModel.refreshAlbumMetadata()
        }
    }

    /**
     * Directly selected files become items; a selected directory is expanded through
     * FileBrowser.directories, and only the direct files of each visited folder are read, so each
     * folder yields one Album. One unreadable folder throws and aborts the whole plan.
     */
    suspend fun recyclePlan(paths: List<String>): RecyclePlan = withContext(Dispatchers.IO) {
        val c = getApplication<Application>()
        val roots = FileBrowser.roots(c).map { it.path }
        // Captured once so the lambdas below can check for cancellation between files.
        val currentJob = currentCoroutineContext()
        val items = mutableListOf<MediaItemObj>()
        val folders = mutableListOf<Album>()
        FileBrowser.selected(paths, roots).forEach { path ->
            if (path.isFile) items += FileBrowser.media(c, path)
            else {
                FileBrowser.directories(path, roots) { currentJob.ensureActive() }.forEach { folder ->
                    val children = folder.listFiles()?.filter { it.isFile }?.map {
                        currentJob.ensureActive()
                        FileBrowser.media(c, it)
                    }
                        ?: throw IllegalStateException("Cannot read ${folder.name}")
                    items += children
                    folders += Album(folder.name, FileBrowser.stableId(folder.path), children, folder.path)
                }
            }
        }
        // Removes a file that was reached both directly and through its folder, keeping its first
        // occurrence; the folders are not deduplicated.
        RecyclePlan(items.distinctBy { it.uri }, folders)
    }

    fun transfer(paths: List<String>, destination: String, copy: Boolean, moves: MoveMediaViewModel) {
        if (busy.value == true) return
        busy.value = true
        viewModelScope.launch {
            val c = getApplication<Application>()
            try {
                if (!FileAccessPrompt.hasRequiredAccess(c)) error("All files access is needed")
                // Validate everything and create the destination folders before any file is touched
                val plan = withContext(Dispatchers.IO) {
                    val roots = FileBrowser.roots(c).map { it.path }
                    val target = FileBrowser.checked(destination, roots)
                    if (!target.isDirectory) error("Destination is unavailable")
                    val sources = FileBrowser.selected(paths, roots)
                    val folders = mutableListOf<Pair<File, File>>()
                    val items = mutableListOf<MediaItemObj>()
                    val targets = linkedMapOf<String, String>()
                    val currentJob = currentCoroutineContext()
                    sources.forEach { source ->
                        currentJob.ensureActive()
                        // Rejects a source that already sits directly in the destination, for
                        // example moving /a/x into /a.
                        require(source.parent != target.path) { "Choose a different destination folder" }
                        require(!(source.isDirectory && FileBrowser.within(target.path, source.path))) {
                            "A folder cannot be moved or copied inside itself"
                        }
                        if (source.isFile) addItem(currentJob, roots, c, items, targets, source, target)
                        else FileBrowser.directories(source, roots) { currentJob.ensureActive() }.forEach { dir ->
                            val destinationPath = File(
                                target,
                                dir.relativeTo(source.parentFile!!).path
                            ).path
                            // The path is taken relative to the source's parent, so the top folder
                            // name is kept: source /s/A, visited /s/A/B and target /t give /t/A/B.
                            val destinationDirectory = FileBrowser.checked(destinationPath, roots)
                            require(!(destinationDirectory.exists() && !destinationDirectory.isDirectory)) {
                                "A file already uses folder name ${destinationDirectory.name}"
                            }
                            folders += dir to destinationDirectory
                            val children = dir.listFiles()
                                ?: error("Cannot read ${dir.name}")
                            // A single symbolic link among a folder's children aborts the whole
                            // transfer before any file is moved.
                            if (children.any { Files.isSymbolicLink(it.toPath()) }) {
                                throw IllegalArgumentException("A symbolic link appeared; files were kept")
                            }
                            // Only regular files are added here; subfolders are reached through
                            // the directory traversal.
                            children.filter { it.isFile }.forEach {
                                addItem(
                                    currentJob,
                                    roots,
                                    c,
                                    items,
                                    targets,
                                    it,
                                    destinationDirectory
                                )
                            }
                        }
                    }
                    // Folders are created only after every source has passed all the checks above.
                    folders.forEach { (_, destinationDirectory) ->
                        currentJob.ensureActive()
                        if (!destinationDirectory.isDirectory && !destinationDirectory.mkdirs()) {
                            error("Cannot create ${destinationDirectory.name}")
                        }
                    }
                    TransferPlan(sources.filter { it.isDirectory }, folders, items, targets)
                }
                val result = moves.moveOrganizerMatches(
                    plan.items,
                    destination,
                    true,
                    { isActive },
                    copy,
                    false,
                    plan.targets
                ) { _, _, _ -> }
                // After a completed move, remove the emptied source folders, deepest first
                if (!copy && !result.canceled) withContext(Dispatchers.IO) {
                    CreatedAlbums.withDirectoryCleanup(c, plan.roots.map { it.path }) {
                        plan.folders.asReversed().forEach { it.first.delete() }
                    }
                }
                // For example, 10 items with 7 moved and 2 skipped give 1 failed.
                val failed = (plan.items.size - result.moved - result.skipped).coerceAtLeast(0)
                // Cancellation outranks failures, which outrank skips; a clean run clears the
                // status with null.
                status.value = when {
                    result.canceled -> "Stopped after ${result.moved} files; remaining originals kept"
                    failed > 0 -> "$failed files could not be ${if (copy) "copied" else "moved"}; remaining originals kept"
                    result.skipped > 0 -> "${result.skipped} files skipped; originals kept"
                    else -> null
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so cancelling the scope ends the coroutine instead of being reported as
                // a transfer error.
                throw cancellation
            } catch (error: Exception) {
                AppDiagnostics.report("Files.transfer", error)
                status.value = error.message ?: "Transfer failed; remaining files were kept"
            } finally {
                // Runs on success, failure and cancellation alike, so busy never stays set.
                busy.value = false
                changed()
                (c as App).libraryViewModel.refreshAlbumMetadata()
            }
        }
    }

    /**
     * Validates one source file against the storage roots and the destination, then records it and
     * the destination of its folder.
     */
    private fun addItem(
        currentJob: CoroutineContext,
        roots: List<String>,
        c: Application,
        items: MutableList<MediaItemObj>,
        targets: MutableMap<String, String>,
        file: File,
        destination: File
    ) {
        currentJob.ensureActive()
        // Only the check's exception matters here; the returned file is discarded.
        FileBrowser.checked(file.path, roots, true)
        // A folder at the destination with the same name as the file would block it, so the plan
        // is rejected early.
        require(!FileBrowser.checked(File(destination, file.name).path, roots).isDirectory) {
            "A folder already uses file name ${file.name}"
        }
        val item = FileBrowser.media(c, file)
        items += item
        // Every file of one source folder writes the same destination, so later writes for that
        // folder only repeat the earlier value.
        targets[item.folderPath.orEmpty()] = destination.path
    }
}
