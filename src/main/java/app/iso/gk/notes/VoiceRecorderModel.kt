/*
 * Records microphone audio to an m4a file in app storage and saves it through NotesRepository,
 * optionally attaching it to a note, while the UI observes progress through a single State flow.
 * start takes audio focus, builds the recorder on the IO dispatcher and launches a ticker that
 * updates the elapsed time. stop can be triggered by the user, by losing audio focus, by a
 * recorder error or by onCleared; it releases the recorder, throws away empty output and then
 * persists the clip. One mutex serializes start and stop. A clip left behind by a failed save is
 * saved again by the next start or stop.
 */
package app.iso.gk.notes

import android.app.Application
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.utils.BackupReadOnly
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class VoiceRecorderModel(app: Application) : AndroidViewModel(app) {
    /**
     * persist is the only place that sets saved (the saved recording id) and attached to a new
     * value; start resets saved to null.
     */
    data class State(val records: List<VoiceRecording> = emptyList(), val recording: Boolean = false, val busy: Boolean = false, val elapsed: Long = 0, val message: String = "Ready", val saved: String? = null, val attached: Boolean = false)
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    /**
     * Main.immediate keeps state and recorder fields on the main thread, with blocking work moved
     * to IO. SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A stop fired by focus loss while start is still running waits here until recorder and clip
     * are set.
     */
    private val mutex = Mutex()
    private val repo = NotesRepository.get(app)
    private val audio = app.getSystemService(AudioManager::class.java)
    /**
     * Losing focus, whether transient or permanent, stops and saves the recording; other focus
     * changes are ignored.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener { when (it) { AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> stop() } }.build()
    private var recorder: MediaRecorder? = null
    private var clip: VoiceRecording? = null
    private var targetNote: String? = null
    private var ticker: Job? = null
    /**
     * Monotonic start time used by the ticker and for duration, so wall-clock changes do not skew
     * them.
     */
    private var started = 0L
    private var profile = ""

    /**
     * On failure the previous list stays in place and only the message changes.
     */
    fun refresh(id: String) { scope.launch { runCatching { repo.recordings(id) }.onSuccess { list -> mutable.value = mutable.value.copy(records = list) }.onFailure { message("Could not load recordings") } } }
    fun message(value: String) { mutable.value = mutable.value.copy(message = value) }

    fun start(id: String, note: String?) {
        // These guards run before the mutex, so two quick taps can both pass them; the mutex then
        // serializes the two launches.
        if (!BackupReadOnly.allow(getApplication()) || mutable.value.busy || mutable.value.recording) return
        scope.launch { mutex.withLock {
            // An unsaved clip from an earlier failed save is saved instead of starting a new
            // recording; the user must call start again afterwards.
            if (clip != null) { persist(); return@withLock }
            mutable.value = mutable.value.copy(busy = true, message = "Starting…", saved = null)
            // Nothing has been allocated yet, so clearing busy is all the cleanup needed.
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { mutable.value = mutable.value.copy(busy = false, message = "Audio is busy. Try again."); return@withLock }
            profile = id
            targetNote = note
            val recordingId = UUID.randomUUID().toString()
            val created = System.currentTimeMillis()
            val directory = File(getApplication<Application>().filesDir, "notes-recordings")
            val file = File(directory, "$recordingId.m4a")
            try {
                // If this throws, createRecorder has already released its recorder.
                val activeRecorder = withContext(Dispatchers.IO) { createRecorder(directory, file) }
                recorder = activeRecorder
                started = SystemClock.elapsedRealtime()
                val name = "Voice ${SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(Date(created))}.m4a"
                clip = VoiceRecording(recordingId, id, name, file.path, 0, created)
                activeRecorder.setOnErrorListener { _, _, _ -> stop() }
                mutable.value = mutable.value.copy(recording = true, busy = false, elapsed = 0, message = "Recording · leaving this screen stops and saves")
                // Every 250 ms elapsed is recomputed from started, for example 1 250 ms after
                // starting it shows about 1250. stop cancels this loop.
                ticker = scope.launch { while (isActive) { delay(250); mutable.value = mutable.value.copy(elapsed = SystemClock.elapsedRealtime() - started) } }
            } catch (error: Exception) {
                // Rolls back everything start set up: the partial file, the references and audio
                // focus.
                withContext(Dispatchers.IO) { file.delete() }
                recorder = null
                clip = null
                audio.abandonAudioFocusRequest(focus)
                mutable.value = mutable.value.copy(busy = false, message = "Could not start recording. Check microphone access and available storage.")
            }
        } }
    }

    private fun createRecorder(directory: File, file: File): MediaRecorder {
        // Throws IllegalStateException when the folder cannot be created, which start's catch
        // handles.
        check(directory.isDirectory || directory.mkdirs())
        val activeRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(getApplication()) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            activeRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            activeRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            activeRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            activeRecorder.setAudioChannels(1)
            activeRecorder.setAudioSamplingRate(44_100)
            // Mono AAC at 44.1 kHz and 96 kbps.
            activeRecorder.setAudioEncodingBitRate(96_000)
            activeRecorder.setOutputFile(file.path)
            activeRecorder.prepare()
            activeRecorder.start()
        } catch (error: Exception) { activeRecorder.release(); throw error }
        return activeRecorder
    }

    private suspend fun persist() {
        // Must run under the mutex. On failure clip is kept, so a later start or stop can retry
        // the save.
        val recording = clip ?: return
        mutable.value = mutable.value.copy(busy = true, message = "Saving recording…")
        runCatching { repo.saveRecording(recording, targetNote) }
            .onSuccess { attached ->
                clip = null
                // The "could not be attached" text appears only when a note was targeted; with no
                // target, "Recording saved" is shown.
                mutable.value = mutable.value.copy(busy = false, message = when { targetNote != null && !attached -> "Saved in Voice recorder; it could not be attached to this note"; else -> "Recording saved" }, saved = recording.id, attached = attached)
                refresh(profile)
            }
            .onFailure { mutable.value = mutable.value.copy(busy = false, message = "Recording could not be saved. Tap Retry save; the audio is kept on this device.") }
    }

    /**
     * True after a failed save, when the clip is kept but its recorder is already gone.
     */
    fun retrying(): Boolean = clip != null && recorder == null

    fun stop(): Deferred<Unit> = scope.async { mutex.withLock {
        // Not recording: retry saving a clip whose earlier save failed
        val activeRecorder = recorder ?: return@async run { if (clip != null) persist() }
        mutable.value = mutable.value.copy(recording = false, busy = true, message = "Stopping…")
        // The ticker is cancelled first so elapsed is not rewritten after recording becomes false.
        ticker?.cancel()
        ticker = null
        // For example, started at 10 000 and stopped at 15 500 gives a duration of 5 500 ms.
        val duration = SystemClock.elapsedRealtime() - started
        recorder = null
        val recorded = withContext(Dispatchers.IO) {
            // A failing stop() means no usable audio was written
            val saved = try {
                activeRecorder.stop()
                true
            } catch (error: RuntimeException) {
                false
            } finally {
                // Each call is wrapped separately so a failing reset cannot skip release or hide
                // the stop result.
                runCatching { activeRecorder.reset() }
                runCatching { activeRecorder.release() }
            }
            saved
        }
        audio.abandonAudioFocusRequest(focus)
        val current = clip
        // Discards the clip when stop failed, when no clip exists, or when the file is empty or
        // missing (length 0).
        if (!recorded || current == null || File(current.path).length() <= 0) { clip?.let { withContext(Dispatchers.IO) { File(it.path).delete() } }; clip = null; mutable.value = mutable.value.copy(busy = false, message = "Recording was too short or interrupted. Please try again."); return@withLock }
        clip = current.copy(duration = duration)
        persist()
    } }

    /**
     * Only deleteRecording can fail inside this Result, because refresh just launches its own
     * coroutine.
     */
    suspend fun delete(item: VoiceRecording) = runCatching { repo.deleteRecording(item.profile, item.id); refresh(item.profile) }
    override fun onCleared() {
        // This scope is not viewModelScope, so it must be cancelled here explicitly, and only
        // after stop has finished saving.
        scope.launch { stop().await(); ticker?.cancel(); audio.abandonAudioFocusRequest(focus); scope.cancel() }
        super.onCleared()
    }
}
