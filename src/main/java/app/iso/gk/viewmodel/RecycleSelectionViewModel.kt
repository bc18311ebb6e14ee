/*
 * Moves a list of selected media into a recycle bin one item at a time, pausing for user consent
 * when file or write access is missing and resuming afterwards. start registers a progress batch
 * and one recycle group per album, then runBatch walks the items by index in a coroutine. A
 * consent prompt is published through consent, sets waiting and ends the coroutine.
 * permissionResult or cancel clears waiting and calls runBatch again, which resumes at the same
 * index. At the end it finishes album groups, updates the library and writes a text summary.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.IntentSender
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.FileOperationAccess
import app.iso.gk.utils.RecycleAlbums
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.RecycleMetadataPendingException
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.moveMediaToRecycleBin
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecycleSelectionViewModel(app: Application) : AndroidViewModel(app) {
    val progress = MutableLiveData<String>()
    val summary = MutableLiveData<String>()
    internal val consent = MutableLiveData<SingleEvent<IntentSender>>()
    private var cancelled = false
    /**
     * Guards start so a second call does not restart or duplicate the batch.
     */
    var initialized = false; private set
    private var job: Job? = null
    private var items = emptyList<MediaItemObj>()
    private var albums = emptyList<Album>()
    private var groups = emptyMap<Album, String>()
    /**
     * Maps each media id to the recycle group of the album holding it; items in no selected album
     * get a null group.
     */
    private var groupByMedia = emptyMap<Long, String>()
    private val succeeded = linkedSetOf<Long>()
    /**
     * Ids whose move threw RecycleMetadataPendingException; they are removed from the library but
     * not counted in succeeded.
     */
    private val recoveryPending = linkedSetOf<Long>()
    val recycleKeys = mutableListOf<String>()
    private var index = 0
    /**
     * retried allows one consent prompt per item and resets when index advances; waitingForFiles
     * marks that the pending prompt came from FileOperationAccess.
     */
    private var progressId = 0L; private var waiting = false; private var waitingForFiles = false; private var retried = false

    fun start(media: List<MediaItemObj>, folders: List<Album>) {
        // This returns before initialized is set, but the summary it writes stays non-null, and
        // runBatch does nothing while summary has a value.
        if (!BackupReadOnly.allow(getApplication())) { summary.value = "Delete unavailable during backup or restore."; return }
        if (initialized) return
        initialized = true
        // Dropping duplicate ids keeps counts, index and progress totals consistent.
        items = media.distinctBy { it.id }
        albums = folders
        // Negative sizes count as zero in the byte total, so sizes 100, -1 and 50 give 150.
        progressId = TransferProgress.registerBatch(false, items.size, items.sumOf { it.size.coerceAtLeast(0L) }, items.firstOrNull()?.folderPath.orEmpty(), RecycleBinUtil.getRecycleBinDirectory().path, operation = TransferProgress.Operation.DELETE, onCancel = { cancel() })
        TransferProgress.start(progressId)
        groups = albums.associateWith { RecycleAlbums.create(getApplication(), it) }
        // If one media id is in two albums, toMap keeps the group of the later album.
        groupByMedia = groups.flatMap { (a, g) -> a.mediaItems.map { it.id to g } }.toMap()
        runBatch()
    }
    /**
     * When a prompt is pending, runBatch is resumed so the loop exits at once and the finishing
     * steps still run.
     */
    fun cancel() { cancelled = true; if (waiting) { waiting = false; runBatch() } }
    fun permissionResult(granted: Boolean) {
        if (!waiting) return; waiting = false
        // Denying file access cancels the whole batch rather than one item.
        if (waitingForFiles) { retried = false; waitingForFiles = false; if (!granted) cancelled = true }
        // A denied write prompt skips only the current item and advances to the next.
        if (!granted) { items.getOrNull(index)?.let { TransferProgress.skipped(progressId, it) }; index += 1; retried = false }; runBatch()
    }
    /**
     * Prevents a second coroutine while one is active and any rerun after the summary is written.
     */
    private fun runBatch() { if (job?.isActive == true || summary.value != null) return
        job = viewModelScope.launch {
            val app = getApplication<Application>()
            while (index < items.size && !cancelled) {
                val media = items[index]
                // On the first miss the user is prompted; once retried is true, the move is
                // attempted anyway.
                FileOperationAccess.request(app, listOf(media), requireAllFiles = true, operation = "deleting media")?.let { if (!retried) { retried = true; waiting = true; waitingForFiles = true; consent.value = SingleEvent(it); return@launch } }
                val group = groupByMedia[media.id]
                progress.value = "Moving to Recycle Bin: ${index + 1} of ${items.size}"
                TransferProgress.file(progressId, media, RecycleBinUtil.getRecycleBinDirectory().path)
                // Any exception is captured in the result; keys reported by the move are appended
                // to recycleKeys.
                val result = withContext(DeleteExecution.dispatcher) { runCatching { moveMediaToRecycleBin(app, media, group) { recycleKeys += it } } }
                val ex = result.exceptionOrNull()
                // Ask the user for write access once, falling back to a MediaStore write request
                val consentIntent = if (ex is SecurityException && !retried && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ((ex as? RecoverableSecurityException)?.userAction?.actionIntent?.intentSender ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && media.uri?.authority == MediaStore.AUTHORITY) runCatching { MediaStore.createWriteRequest(app.contentResolver, listOf(media.uri!!)).intentSender }.getOrNull() else null) else null
                // Returns without advancing index, so the same item is attempted again after
                // permissionResult.
                consentIntent?.let { retried = true; waiting = true; consent.value = SingleEvent(it); return@launch }
                if (ex is RecycleMetadataPendingException) recoveryPending += media.id
                // An exception yields false, so the item is reported as not done.
                result.getOrDefault(false).let { ok -> if (ok) succeeded += media.id; TransferProgress.fileDone(progressId, media, ok) }; index++; retried = false
            }
            // A group is finished as complete only when not cancelled and every item of its album
            // succeeded; pending-recovery items do not count.
            withContext(DeleteExecution.dispatcher) { groups.forEach { (a, g) -> RecycleAlbums.finish(app, g, a, !cancelled && a.mediaItems.all { it.id in succeeded }) } }
            val recycled = items.filter { it.id in succeeded || it.id in recoveryPending }
            val library = (app as App).libraryViewModel
            library.removeMediaItems(recycled)
            library.reconcileMediaChanges(recycled)
            if (albums.any { it.mediaItems.isNotEmpty() }) library.refreshAlbumMetadata()
            // Counts the groups whose key is present in the recycled_albums preferences.
            val total = groups.values.count { it in app.getSharedPreferences("recycled_albums", 0) }
            TransferProgress.finish(progressId)
            // For 5 items with 3 succeeded and 1 pending, this reads "Recycled 3 of 5 files." plus
            // the recovery note and "Other uncompleted files were kept." because 5 > 4.
            summary.value = "Recycled ${succeeded.size} of ${items.size} files.${if (albums.isNotEmpty()) " $total album groups in Recycle Bin." else ""}${if (total < albums.size) " Some albums could not be recycled." else ""}${if (recoveryPending.isNotEmpty()) " ${recoveryPending.size} additional file(s) moved to Recycle Bin and need metadata recovery." else ""}${if (items.size > succeeded.size + recoveryPending.size) " Other uncompleted files were kept." else ""}${if (cancelled) " Canceled." else ""}"
        }.also { it.invokeOnCompletion { error -> if (error != null) { TransferProgress.finish(progressId); summary.postValue("Delete interrupted. Completed files were retained.") } } }
    }
    /**
     * Closes the progress batch when the view model is destroyed.
     */
    override fun onCleared() { TransferProgress.finish(progressId); super.onCleared() }
}
