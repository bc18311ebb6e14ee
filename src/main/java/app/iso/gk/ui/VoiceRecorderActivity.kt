package app.iso.gk.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.notes.NoteAttachmentActions
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.notes.VoiceRecorderModel
import app.iso.gk.utils.GalleryProfiles
import app.obvoto.shared.screens.VoiceRecorderLayout
import kotlinx.coroutines.launch

/**
 * Records voice notes for the active profile. Opened from a note ("note" extra) it can also attach
 * a recording to that note.
 */
class VoiceRecorderActivity : ThemedActivity() {
    private val model: VoiceRecorderModel by viewModels()
    private lateinit var body: SharedVoiceRecorderBody
    private val profile by lazy { intent.getStringExtra("profile") ?: GalleryProfiles.active(this).id }
    private val note get() = intent.getStringExtra("note")
    private var leaving = false

    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.start(profile, note) else model.message("Allow microphone access to record.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        body = SharedVoiceRecorderBody(this, note != null, ::record, ::play, ::attach, ::delete)
        setToolPage {
            VoiceRecorderLayout(
                header = { SharedToolPageHeader(this, "Voice recorder", ::leave) { ToolSyncUi.show(this, "voice") } },
                profile = {},
                content = { body.RenderContent(it) },
            )
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { model.state.collect { body.render(it, model.retrying(), leaving) } }
        }
        model.refresh(profile)
    }

    private fun record() {
        if (model.state.value.recording) { model.stop(); return }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) model.start(profile, note)
        else microphone.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun recording(id: String) = model.state.value.records.firstOrNull { it.id == id }

    private fun play(id: String) {
        val item = recording(id) ?: return
        NoteAttachmentActions.open(this, item.attachment(), model.state.value.records.map { it.attachment() })
    }

    private fun attach(id: String) {
        val item = recording(id) ?: return
        val target = note ?: return
        lifecycleScope.launch {
            runCatching { NotesRepository.get(this@VoiceRecorderActivity).attach(profile, target, listOf(item.attachment())) }
                .onSuccess { model.message("Attached to the note") }
                .onFailure { model.message("Could not attach this recording") }
        }
    }

    private fun delete(id: String) {
        val item = recording(id) ?: return
        showSharedConfirmation(this, "Delete recording?", item.name, "Delete") {
            lifecycleScope.launch { model.delete(item).onFailure { model.message("Could not delete this recording") } }
        }
    }

    /** A running recording is stopped and saved before the screen closes. */
    private fun leave() {
        if (leaving) return
        leaving = true
        body.render(model.state.value, model.retrying(), true)
        lifecycleScope.launch {
            model.stop().await()
            finish()
        }
    }
}
