/*
 * Renames a batch of selected media items one at a time in a coroutine. It pauses when the
 * platform needs user consent and resumes when the UI reports the answer through permissionResult.
 * start sets the items, the base name and a RenameBatchState once per instance. continueBatch runs
 * the loop and is entered again after consent, and finishBatch writes a one-line result to
 * summary. After each successful rename, visibility aliases, pins, cover art and favorites are
 * moved from the old item to the new one, and the media cache is cleared.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.IntentSender
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.sync.SyncInstantUpload
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.FavoritePinPolicy
import app.iso.gk.utils.FileVisibilityAliases
import app.iso.gk.utils.MediaItemsCache
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.RenameBatchState
import app.iso.gk.utils.RenameOutcome
import app.iso.gk.utils.RenamePolicy
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.remapVisibilityAfterMutation
import app.iso.gk.utils.renameMediaItem
import java.io.File
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@HiltViewModel
class RenameMediaViewModel @Inject constructor(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {
    /**
     * Wrapped in SingleEvent so the UI launches each consent IntentSender once; the loop stops
     * after posting it and waits for permissionResult.
     */
    internal val consent = MutableLiveData<SingleEvent<IntentSender>>()
    /**
     * Set only by finishBatch; continueBatch and permissionResult treat a non-null value as the
     * batch being over.
     */
    val summary = MutableLiveData<String>()
    val progress = MutableLiveData<String>()
    /**
     * Never cleared, so a second start on the same instance does nothing.
     */
    var initialized = false
        private set
    private var cancelled = false
    private var waitingForConsent = false
    private var warnings = 0
    /**
     * Set only when the batch has exactly one item.
     */
    var renamedSingle: MediaItemObj? = null
        private set
    private var items = emptyList<MediaItemObj>()
    private var base = ""
    private var state = RenameBatchState(0)
    private var job: Job? = null

    fun start(selected: List<MediaItemObj>, name: String, fullFileName: Boolean = false) {
        // When backups are read-only this returns before initialized is set.
        if (!BackupReadOnly.allow(getApplication())) return
        if (initialized) return
        initialized = true
        items = selected.toList()
        base = name
        // Full-file-name mode is forced off for batches of two or more items, which use numbered
        // names instead.
        this.fullFileName = fullFileName && items.size == 1
        state = RenameBatchState(items.size)
        continueBatch()
    }

    private var fullFileName: Boolean = false

    fun cancel() {
        cancelled = true
        // Cancelling while the loop runs lets it stop before the next item and summarize.
        // Cancelling while it waits for consent, with no active job, summarizes at once.
        if (job?.isActive != true) finishBatch()
    }

    fun permissionResult(granted: Boolean) {
        // Drops stray results when no consent request is pending or the batch has already
        // finished.
        if (!waitingForConsent || summary.value != null) return
        waitingForConsent = false
        // A refusal is recorded the same way as a consent request that is not asked.
        if (!granted) state.failure(true)
        continueBatch()
    }

    private fun continueBatch() {
        // Keeps a second loop from starting while one is running.
        if (job?.isActive == true || summary.value != null) return
        job = viewModelScope.launch {
            val app = getApplication<Application>()
            while (!state.done && !cancelled) {
                val item = items[state.index]
                // A single item uses the base name as given; otherwise RenamePolicy.numbered gets
                // the zero-based index.
                val target = if (items.size == 1) base else RenamePolicy.numbered(base, state.index)
                // The count is one-based, so index 0 of 3 shows "Renaming 1 of 3…".
                progress.value = "Renaming ${state.index + 1} of ${state.total}…"
                when (val result = withContext(Dispatchers.IO) { renameMediaItem(app, item, target, fullFileName) }) {
                    is RenameOutcome.Renamed -> {
                        if (items.size == 1) renamedSingle = result.item
                        val beforePath = item.folderPath?.let { File(it, item.nameRaw.orEmpty()).path }
                        val afterPath = result.item.folderPath?.let { File(it, result.item.nameRaw.orEmpty()).path }
                        // If either folder path is null, the alias rebase is skipped, but the
                        // upload sync below still gets whichever paths exist.
                        if (beforePath != null && afterPath != null) {
                            FileVisibilityAliases.rebase(app, beforePath, afterPath, item.id, result.item.id)
                        }
                        SyncInstantUpload.renamed(app, listOfNotNull(beforePath, afterPath))
                        // Counted before the follow-ups, so a follow-up failure adds a warning and
                        // does not undo the rename count.
                        state.success()
                        withContext(Dispatchers.IO) {
                            try {
                                FavoritePinPolicy.mediaLock.withLock { PinStore.remapMedia(app, item, result.item) }
                                MusicCoverStore.renamed(app, item.uri.toString(), result.item.uri.toString())
                                favorites.updateRenamedFavorite(item.id, result.item)
                                remapVisibilityAfterMutation(app, item.id, result.item.id)
                            } catch (cancellation: CancellationException) {
                                // Rethrown so coroutine cancellation is not counted as a metadata
                                // warning.
                                throw cancellation
                            } catch (_: Exception) {
                                // Metadata follow-up failed; reported in the summary
                                warnings++
                            }
                            // Runs whether or not the follow-ups failed.
                            MediaItemsCache.clear(app)
                        }
                        (app as App).libraryViewModel.reconcileMediaChanges(listOf(item, result.item))
                    }
                    is RenameOutcome.Consent -> {
                        if (state.requestPermission()) {
                            waitingForConsent = true
                            consent.postValue(SingleEvent(result.sender))
                            // Ends the job without calling finishBatch, so summary stays null
                            // until permissionResult resumes the loop.
                            return@launch
                        }
                        state.failure(true)
                    }
                    is RenameOutcome.Failed -> state.failure()
                }
            }
            finishBatch()
        }
    }

    private fun finishBatch() {
        val message = buildString {
            append("Renamed ${state.renamed} of ${state.total}.")
            if (state.denied > 0) append(" Access denied: ${state.denied}.")
            if (state.failed > 0) append(" Failed: ${state.failed} (check file access or duplicate names).")
            // For example, 5 items cancelled at index 2 adds "Canceled; 3 not attempted."
            if (cancelled && !state.done) append(" Canceled; ${state.total - state.index} not attempted.")
            if (warnings > 0) append(" Favorite metadata needs refreshing for $warnings items.")
        }
        summary.value = message
        items = emptyList()
    }
}
