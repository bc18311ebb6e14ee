/*
 * Keeps a saved list of folders, scans them for empty subfolders and then moves what those
 * subfolders still hold to the Recycle Bin. The folder list and the enabled and markers flags live
 * in shared preferences and are mirrored in one MutableStateFlow of State that the screen
 * observes. run(false) stores a scan result in State.plan, and run(true) needs and then clears
 * that plan, so a scan must come before recycling. While busy, the setters and run return early,
 * and stop cancels the running job.
 */
package app.iso.gk.ui

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.iso.gk.model.Album
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.utils.ActiveOperationDock
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EmptyFolderScan
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.MediaItemsCache
import app.iso.gk.utils.PluginOperationNotifications
import app.iso.gk.utils.RecycleAlbums
import app.iso.gk.utils.ScanTransferGuard
import app.iso.gk.utils.moveMediaToRecycleBin
import app.obvoto.shared.controls.CountOperation
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.ProgressStripItem

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONArray

class EmptyFoldersModel(app: Application): AndroidViewModel(app) {
/**
 * plan holds the last scan result, completed marks that a scan or cleanup produced something, and
 * status is the text shown to the user.
 */
data class State(val paths:List<String> = emptyList(),val enabled:Boolean=true,val markers:Boolean=true,val busy:Boolean=false,val status:String="Choose a folder to scan its subfolders.",val plan:EmptyFolderScan.Result?=null,val completed:Boolean=false)
private val prefs=app.getSharedPreferences("empty_folders",0)
private var work:Job?=null
val state=MutableStateFlow(State(savedPaths(),prefs.getBoolean("enabled",true),prefs.getBoolean("markers",true)))
/**
 * A missing key parses "[]", and malformed JSON or a non-string entry gives an empty list instead
 * of throwing.
 */
private fun savedPaths():List<String> = runCatching{val array=JSONArray(prefs.getString("folders","[]"));(0 until array.length()).map{array.getString(it)}}.getOrDefault(emptyList())

fun folder(path:String){
    if(state.value.busy) return
    // Canonicalising resolves ".." segments and symlinks, so "/a/b/../c" and "/a/c" collapse to
    // one entry in distinct().
    val canonical=File(path).canonicalPath
    val next=(state.value.paths+canonical).distinct()
    prefs.edit().putString("folders",JSONArray(next).toString()).apply()
    // Any change to the folder list drops the plan, because that plan was built from the old
    // roots.
    state.value=state.value.copy(paths=next,status="Ready to scan ${next.size} folders",plan=null,completed=false)
}
fun remove(path:String){
    if(state.value.busy) return
    // The match is exact string equality, so the caller must pass the canonical path stored by
    // folder.
    val next=state.value.paths-path
    prefs.edit().putString("folders",JSONArray(next).toString()).apply()
    state.value=state.value.copy(paths=next,plan=null,completed=false)
}
/**
 * Unlike the other setters this also runs while busy; switching off cancels the running job.
 */
fun enabled(on:Boolean){prefs.edit().putBoolean("enabled",on).apply();state.value=state.value.copy(enabled=on);if(!on)stop()}
fun reportError(message:String){state.value=state.value.copy(status=message)}
fun markers(on:Boolean){
    if(state.value.busy) return
    prefs.edit().putBoolean("markers",on).apply()
    // The markers flag is passed to the scan, so an existing plan no longer matches and is
    // discarded.
    state.value=state.value.copy(markers=on,plan=null,completed=false)
}
/**
 * The cancellation surfaces in run's CancellationException branch, which sets the stopped status.
 */
fun stop(){work?.cancel()}

fun run(recycle: Boolean) {
    if (state.value.busy || !state.value.enabled || state.value.paths.isEmpty()) return
    val context = getApplication<Application>()
    if (!BackupReadOnly.allow(context)) return
    // The job reads paths, markers and plan from this snapshot taken before busy was set.
    val before = state.value
    state.value = before.copy(busy = true, status = if (recycle) "Moving folders to Recycle Bin…" else "Scanning folders…", completed = false)
    notifyProgress(recycle)
    work = viewModelScope.launch {
        var moved = 0
        var skipped = 0
        try {
            val roots = FileBrowser.roots(context).map { it.path }
            // checked throws for a path outside the storage roots, and the generic catch turns
            // that message into the status.
            val selectedRoots = before.paths.map { FileBrowser.checked(it, roots) }
            check(!DeviceSync.isTransferring && !SyncRunQueue.active) { "Wait for sync to finish before cleaning folders." }
            DuplicateScanCompletion.success(if (recycle) "Recycling empty folders" else "Scanning folders", DialogPlugin.CLEANUP.startedTitle())
            if (!recycle) {
                // The outer coroutine's context is captured so code running on the IO dispatcher
                // can check the same job for cancellation.
                val job = currentCoroutineContext()
                val result = withContext(Dispatchers.IO) {
                    val results = selectedRoots.mapIndexed { index, root ->
                        job.ensureActive()
                        EmptyFolderScan.scan(
                            root,
                            before.markers,
                            { runCatching { FileBrowser.checked(it.path, roots) }.isSuccess },
                            { job.ensureActive() },
                        ) { processed ->
                            if (processed % 25 == 0) {
                                state.value = state.value.copy(status = "Folder ${index + 1}/${selectedRoots.size} · ${root.name} · checked $processed folders…")
                                notifyProgress(false)
                            }
                        }
                    }
                    // The per-root results are merged into the single plan that a later recycle
                    // run consumes.
                    EmptyFolderScan.combine(results)
                }
                state.value = state.value.copy(status = "${result.folders.size} folders found · ${result.checked} checked · ${result.skipped} inaccessible or protected", plan = result, completed = true)
            } else {
                // Recycling without a prior scan throws here, and its message becomes the status.
                val plan = checkNotNull(before.plan) { "Scan the folder first" }
                selectedRoots.forEach { root ->
                    // A null result means another scan holds this folder.
                    val done = ScanTransferGuard.transfer(emptyList(), root.path, null) {
                        withContext(Dispatchers.IO) {
                            // The trailing slash keeps "/sd/Pics" from matching "/sd/Pictures/x",
                            // and trimEnd avoids "//" when the root already ends in a slash.
                            val prefix = root.path.trimEnd('/') + "/"
                            plan.folders.asSequence()
                                .filter { it.path.startsWith(prefix) }
                                .distinctBy { it.path }
                                .filter { File(it.path).exists() }
                                .forEach { item ->
                                    ensureActive()
                                    // Both checks run before each folder, so a read-only switch or
                                    // a sync starting midway stops the loop and leaves the
                                    // remaining folders untouched.
                                    BackupReadOnly.requireWritable()
                                    check(!DeviceSync.isTransferring) { "Sync started. Remaining folders were left untouched." }
                                    FileBrowser.checked(item.path, roots, true)
                                    // A null result from current means the folder is not recycled
                                    // and is counted as skipped.
                                    val files = EmptyFolderScan.current(item)
                                    if (files == null) {
                                        skipped++
                                        return@forEach
                                    }
                                    val folder = File(item.path)
                                    val album = Album(folder.name, folder.path.hashCode().toLong(), emptyList(), folder.path)
                                    val operation = RecycleAlbums.create(context, album, "empty_folders")
                                    // all stops at the first file that fails to move, and finish
                                    // is still called with that outcome.
                                    val albumMoved = files.all { file ->
                                        moveMediaToRecycleBin(context, FileBrowser.rawMedia(file), operation, "empty_folders")
                                    }
                                    RecycleAlbums.finish(context, operation, album, albumMoved)
                                    // A folder counts as moved only when every file moved and the
                                    // folder itself no longer exists.
                                    if (albumMoved && !folder.exists()) moved++ else skipped++
                                    state.value = state.value.copy(status = "$moved folders recycled · $skipped skipped")
                                    // total is the whole plan size across all roots, so with 10
                                    // planned folders, 3 moved and 1 skipped report 4 of 10.
                                    notifyProgress(true, moved + skipped, plan.folders.size)
                                }
                        }
                    }
                    check(done != null) { "A duplicate scan is using this folder. Stop it or try again after it finishes." }
                }
                // The media cache is cleared only after every root has finished.
                MediaItemsCache.clear(context)
                state.value = state.value.copy(status = "$moved folders moved to Recycle Bin · $skipped skipped", plan = null, completed = true)
            }
        } catch (error: CancellationException) {
            // Folders recycled before the stop keep completed true.
            state.value = state.value.copy(status = "Stopped · $moved folders recycled. Remaining folders retained.", plan = null, completed = moved > 0)
        } catch (error: Exception) {
            state.value = state.value.copy(status = error.message ?: "Unable to access this folder", plan = null, completed = moved > 0)
        } finally {
            ActiveOperationDock.cleanupProgress(null)
            state.value = state.value.copy(busy = false)
            // plan is non-null only after a successful scan, because every recycle outcome and
            // every error clears it.
            val finalTitle = if (state.value.plan != null) "Empty folder scan complete" else if (state.value.completed) "Folder cleanup complete" else "Folder cleanup needs attention"
            PluginOperationNotifications.complete(context, NOTIFICATION_TAG, finalTitle, state.value.status, openIntent())
        }
    }
}

private fun openIntent() = Intent(getApplication(), EmptyFoldersActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

/**
 * Scan progress uses the default current and total of 0, and the dock strip and the notification
 * share the current status text.
 */
private fun notifyProgress(recycle: Boolean, current: Int = 0, total: Int = 0) {
    ActiveOperationDock.cleanupProgress(ProgressStripItem("cleanup", CountOperation.CLEANUP, current, total, state.value.status))
    PluginOperationNotifications.progress(
        getApplication<Application>(),
        NOTIFICATION_TAG,
        if (recycle) "Deleting empty folders" else "Scanning for empty folders",
        state.value.status,
        current,
        total,
        openIntent(),
    )
}

/**
 * The same tag is passed to progress and completion, so the completion notification carries the
 * tag used for the progress updates.
 */
companion object { private const val NOTIFICATION_TAG = "plugin:empty-folders" }
}
