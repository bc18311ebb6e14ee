/*
 * Holds the editor state for one note and publishes it through a single state flow. load fetches
 * the note once for each profile and id pair. edit applies changes locally and schedules a delayed
 * save. flush, finishSaving, delete and onCleared settle whatever is still pending. The revision
 * counter lets a save's outcome change the message only when no newer edit arrived in the
 * meantime, and the deleted flag stops further edits and saves once a delete starts.
 */
package app.iso.gk.notes

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NoteEditorModel(app: Application) : AndroidViewModel(app) {
    data class State(
        val note: Note? = null,
        val loading: Boolean = true,
        val message: String = "Loading…",
        val dirty: Boolean = false,
    )

    private val repo = NotesRepository.get(app)
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    private var loadedKey: Pair<String, String>? = null
    private var revision = 0L
    private var deleted = false
    private var debounce: Job? = null

    fun load(profile: String, id: String) {
        val key = profile to id
        // A repeat call with the same pair returns here. The key is stored before the fetch runs,
        // so after a failed load, calling again with the same pair does not retry.
        if (loadedKey == key) return
        loadedKey = key
        viewModelScope.launch {
            runCatching { repo.get(profile, id) }.onSuccess { note ->
                mutable.value = State(note, false, if (note == null) "This note is no longer available" else "Saved", false)
            }.onFailure {
                mutable.value = State(loading = false, message = "Could not open note. Go back and try again.")
            }
        }
    }

    fun edit(title: String, body: String) {
        val originalNote = mutable.value.note ?: return
        // Unchanged text returns early without bumping the revision, so the state stays as it was.
        if (deleted || (originalNote.title == title && originalNote.body == body)) return
        revision += 1
        mutable.value = State(
            originalNote.copy(
                title = title,
                body = body,
                updated = maxOf(System.currentTimeMillis(), originalNote.updated + 1),
            ),
            false,
            "Saving…",
            true,
        )
        // Each edit restarts the 350 ms wait, so only the last edit in a burst reaches
        // saveAndObserve.
        debounce?.cancel()
        debounce = viewModelScope.launch {
            delay(350)
            saveAndObserve()
        }
    }

    private suspend fun saveAndObserve() {
        val edit = revision
        val result = flush().await()
        // A newer edit during the save has its own pending save, which will set the message.
        if (edit == revision && !deleted) {
            mutable.value = mutable.value.copy(
                message = if (result.isSuccess) "Saved" else "Could not save. Your changes are still open.",
                dirty = result.isFailure,
            )
        }
    }

    fun flush(): CompletableDeferred<Result<Unit>> {
        val note = mutable.value.note
        // With nothing pending, this returns a deferred that has already completed with success.
        return if (deleted || note == null || !mutable.value.dirty) CompletableDeferred(Result.success(Unit)) else repo.save(note)
    }

    suspend fun finishSaving(): Result<Unit> {
        debounce?.cancel()
        val edit = revision
        val result = flush().await()
        if (edit == revision) mutable.value = mutable.value.copy(message = if (result.isSuccess) "Saved" else "Could not save", dirty = result.isFailure)
        return result
    }

    suspend fun delete(): Result<Unit> {
        debounce?.cancel()
        deleted = true
        val note = mutable.value.note ?: return Result.success(Unit)
        return runCatching { repo.delete(note.profile, note.id) }.onFailure {
            // A failed delete clears the flag so that edits and saves work again.
            deleted = false
            mutable.value = mutable.value.copy(message = "Could not delete note")
        }
    }

    override fun onCleared() {
        debounce?.cancel()
        flush()
        super.onCleared()
    }
}
