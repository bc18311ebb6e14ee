/*
 * Keeps the editor state for one or more songs and writes the edited tags back to each file in
 * turn. initialize seeds values from the first song's tags and change records user edits. save
 * takes a shared lock, builds the change map and starts next, which walks items, stages a
 * rewritten copy of each file in the cache and hands it to write. When write needs user consent it
 * publishes an IntentSender and stops the loop, and permissionResult either resumes or ends the
 * run. index, staged and directory survive that pause, so the run picks up at the same file
 * without staging it again.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.IntentSender
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import app.iso.gk.ui.viewer.ViewerMusicBridge
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.MusicTagEditSession
import app.iso.gk.utils.MusicTags
import app.iso.gk.utils.SingleEvent
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MusicTagsViewModel(app: Application) : AndroidViewModel(app) {
    var items: List<MediaItemObj> = emptyList()
        private set
    var albumMode = false
        private set
    var cover: Uri? = null
    /**
     * Maps each tag key to its current text, and edited holds the keys changed by the user or
     * restored; only edited keys reach the files.
     */
    val values = LinkedHashMap<String, String>()
    val edited = LinkedHashSet<String>()
    val loaded = MutableLiveData<Boolean>()
    val busy = MutableLiveData(false)
    val progress = MutableLiveData(0)
    val message = MutableLiveData<String>()
    internal val consent = MutableLiveData<SingleEvent<IntentSender>>()
    val finished = MutableLiveData<Boolean>()

    private var job: Job? = null
    /**
     * Position in items, kept between runs of next so a run resumed after consent continues at the
     * file that was waiting.
     */
    private var index = 0
    private var savedCount = 0
    private var failedCount = 0
    private var firstError: String? = null
    private var changes: Map<String, String> = emptyMap()
    private var staged: File? = null
    private var directory: File? = null
    private var attemptedPermission = false
    /**
     * True only while this instance holds MusicTagEditSession.saveLock; saving exposes it
     * read-only.
     */
    private var locked = false
    val saving get() = locked

    fun initialize(
        sources: List<MediaItemObj>,
        album: Boolean,
        restored: Map<String, String>,
        image: Uri?
    ) {
        // Later calls, such as after the screen is recreated, are ignored once items has been set.
        if (items.isNotEmpty()) return
        items = sources
        albumMode = album
        cover = image
        busy.value = true
        job = viewModelScope.launch {
            try {
                val existing = withContext(Dispatchers.IO) {
                    MusicTags.read(getApplication(), sources.first().uri!!)
                }
                values.putAll(existing)
                // Restored edits go in after the file's tags so they override them, and they count
                // as edited.
                values.putAll(restored)
                edited.addAll(restored.keys)
                loaded.value = true
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still stops instead of showing the
                // read error.
                if (error is CancellationException) throw error
                message.value = "Could not read song tags. Check file access."
            } finally {
                busy.value = false
            }
        }
    }

    fun change(key: String, value: String) {
        values[key] = value
        edited += key
    }

    fun save() {
        // A save is refused while tags are loading or saving, and when loading never succeeded.
        if (busy.value == true || loaded.value != true) return
        // The lock is shared across editors and owned by this instance until release runs.
        if (!MusicTagEditSession.saveLock.tryLock(this)) {
            message.value = "Finish the current music tag save first"
            return
        }
        locked = true
        busy.value = true
        index = 0
        savedCount = 0
        failedCount = 0
        firstError = null
        progress.value = 0
        // In album mode only four shared fields are written. For example, edited {title, album}
        // gives changes {album: its value}, and a key with no value is written as an empty string.
        val allowed = if (albumMode) setOf("album", "album_artist", "date", "genre") else MusicTags.fields.keys
        changes = edited.filter { it in allowed }
            .associateWith { values[it].orEmpty() }
        next()
    }

    private fun next() {
        job = viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                while (index < items.size) {
                    val item = items[index]
                    try {
                        // A non-null staged file means the loop is resuming after a consent
                        // request, so the staged copy is reused.
                        if (staged == null) {
                            message.value = "Preparing ${index + 1} of ${items.size} · ${item.nameRaw ?: item.name}"
                            attemptedPermission = false
                            val source = withContext(Dispatchers.IO) {
                                MusicTags.read(app, item.uri!!)
                            } + changes
                            val out = File(app.cacheDir, "music-tags-${UUID.randomUUID()}")
                            directory = out
                            // An explicitly chosen cover wins; otherwise the cover stored for this
                            // song, if any, is used.
                            val picture = cover
                                ?: MusicCoverStore.file(app, item.uri.toString())?.let(Uri::fromFile)
                            staged = MusicTags.stage(app, item, source, picture, out)
                        }
                        // A false result means the save waits for the user's write permission.
                        if (!write(app, item)) return@launch
                        savedCount++
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        // A failed file is counted and the loop moves on; only the first error
                        // text is kept for the summary.
                        failedCount++
                        if (firstError == null) {
                            firstError = "${item.nameRaw ?: item.name}: ${error.message ?: "Could not save tags"}"
                        }
                    }
                    // The staging directory is deleted after every file, whether it succeeded or
                    // failed.
                    clearFile()
                    index++
                    progress.value = index
                }
                val done = failedCount == 0
                message.value = if (done) {
                    "Saved tags for $savedCount of ${items.size} songs"
                } else {
                    "Saved $savedCount of ${items.size}. Failed: $failedCount. $firstError"
                }
                release()
                busy.value = false
                // finished is raised only when no file failed, so a partial save leaves the editor
                // open.
                if (done) finished.value = true
            } catch (error: CancellationException) {
                // On cancellation the temporary files and the lock are released before the
                // exception continues.
                clearFile()
                release()
                throw error
            }
        }
    }

    private suspend fun write(app: Application, item: MediaItemObj): Boolean {
        // A missing staged file is reported as waiting, the same as a pending consent request.
        val replacement = staged ?: return false
        return try {
            message.value = "Saving ${index + 1} of ${items.size} · ${item.nameRaw ?: item.name}"
            val target = withContext(Dispatchers.IO) { MusicTags.writableUri(app, item) }
            // Stop playback of this song while its file is replaced, then restore it.
            val player = ViewerMusicBridge.music
                ?.takeIf { it.currentMediaItem?.mediaId == item.uri.toString() }
            // Position and play state are captured first so the player can be restored after the
            // replace.
            val resume = player?.currentPosition ?: 0L
            val wasPlaying = player?.playWhenReady == true
            player?.pause()
            player?.stop()
            try {
                VerifiedMediaOverwrite.replace(app, target, replacement)
            } finally {
                // Restoring runs even if the coroutine is cancelled; runCatching drops any failure
                // from the player.
                withContext(NonCancellable + Dispatchers.Main) {
                    player?.let {
                        runCatching {
                            it.prepare()
                            it.seekTo(resume)
                            if (wasPlaying) it.play()
                        }
                    }
                }
            }
            // If the staging directory holds cover.jpg, it goes to the cover store; failures other
            // than cancellation are ignored.
            directory?.let { File(it, "cover.jpg") }?.takeIf { it.isFile }?.let { file ->
                try {
                    MusicCoverStore.save(app, item.uri.toString(), Uri.fromFile(file))
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                }
            }
            withContext(Dispatchers.IO) {
                item.folderPath?.let { folder ->
                    File(folder, item.nameRaw.orEmpty()).takeIf { it.isFile }?.let { file ->
                        withTimeoutOrNull(15_000) {
                            suspendCancellableCoroutine<Unit> { continuation ->
                                MediaScannerConnection.scanFile(
                                    app,
                                    arrayOf(file.path),
                                    null
                                ) { _, _ ->
                                    if (continuation.isActive) continuation.resume(Unit) { _, _, _ -> }
                                }
                            }
                        }
                    }
                }
            }
            // Drops any cached tags for this song so later reads see the new file.
            withContext(Dispatchers.IO) { MusicTags.invalidate(item.uri.toString()) }
            if (item.uri?.authority == "media") {
                (app as App).libraryViewModel.refreshMediaItemIds(listOf(item.id))
            }
            true
        } catch (error: SecurityException) {
            // Ask the system for write access once before reporting the failure.
            val intent = when {
                // On Android 11 and later, one request covers this and the following MediaStore
                // items, capped at 100. A failure to build it yields null.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && item.uri?.authority == "media" -> {
                    runCatching {
                        MediaStore.createWriteRequest(
                            app.contentResolver,
                            items.drop(index).mapNotNull { it.uri }
                                .filter { it.authority == "media" }
                                .take(100)
                        ).intentSender
                    }.getOrNull()
                }
                Build.VERSION.SDK_INT == Build.VERSION_CODES.Q &&
                    error is RecoverableSecurityException -> {
                    error.userAction.actionIntent.intentSender
                }
                else -> null
            }
            // Consent is asked at most once per file, because attemptedPermission is reset only
            // when a new file is staged. A second failure on the same file is thrown.
            if (intent != null && !attemptedPermission) {
                attemptedPermission = true
                message.value = "Allow Android to update these music files"
                consent.value = SingleEvent(intent)
                return false
            }
            // Document-provider files get a message on how to grant access; it reaches the summary
            // through next's catch.
            if (item.uri?.authority == "com.android.externalstorage.documents") {
                throw SecurityException(
                    "Enable All files access or grant write access to this music folder in Storage & access.",
                    error
                )
            }
            throw error
        }
    }

    fun permissionResult(granted: Boolean) {
        // Results that arrive when no save holds the lock are ignored.
        if (!locked) return
        if (granted) {
            next()
        } else {
            // Denial ends the run, and files after the current one are left unchanged.
            clearFile()
            message.value = "Saved $savedCount of ${items.size}. Save canceled; remaining files were kept."
            release()
            busy.value = false
        }
    }

    private fun clearFile() {
        staged = null
        directory?.deleteRecursively()
        directory = null
    }

    private fun release() {
        // release is safe to call twice, since it unlocks only while locked is true.
        if (locked) {
            MusicTagEditSession.saveLock.unlock(this)
            locked = false
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cleans up only when no job is running, including a run paused for consent. A running job
        // is cancelled with viewModelScope, and its catch in next does the cleanup.
        if (job?.isCompleted != false) {
            clearFile()
            release()
        }
    }
}
