package app.iso.gk.ui

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.obvoto.shared.screens.ToolPageLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Notes, or to-do lists with the "todo" extra, of the active profile: search, open, create, and
 * reorder lists. A reminder notification opens its note directly.
 */
class NotesActivity : ThemedActivity() {
    private val todo get() = intent.getBooleanExtra("todo", false)
    private val kind get() = if (todo) "todo" else "note"
    private val repo by lazy { NotesRepository.get(this) }
    private val profile get() = GalleryProfiles.active(this)
    private lateinit var search: SharedNotebookSearch
    private lateinit var list: SharedNotebookList
    private lateinit var message: SharedNotebookMessage
    private lateinit var owner: SharedNotebookMessage
    private lateinit var create: SharedCreateNotebookAction
    private var loading: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val noun = if (todo) "list" else "note"
        search = SharedNotebookSearch(this, "Search ${noun}s", savedInstanceState?.getString("notes.query").orEmpty(), ::load)
        list = SharedNotebookList(this, todo, ::open) { ids ->
            lifecycleScope.launch {
                runCatching { repo.reorderLists(profile.id, ids) }.onFailure {
                    if (it is CancellationException) throw it
                    load()
                    loading?.join()
                    message.text = "Could not save the new order. Try again."
                }
            }
        }
        message = SharedNotebookMessage(this)
        owner = SharedNotebookMessage(this, profile = true)
        create = SharedCreateNotebookAction(this, "New $noun", ::createNote)
        setToolPage {
            ToolPageLayout(
                header = { SharedToolPageHeader(this, if (todo) "To-do lists" else "Notes", ::finish) { ToolSyncUi.show(this, kind) } },
                content = { modifier ->
                    Column(modifier) {
                        Box(Modifier.padding(horizontal = 16.dp)) { owner.RenderContent() }
                        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { search.RenderContent() }
                        message.RenderContent()
                        list.RenderContent(Modifier.fillMaxWidth().weight(1f))
                    }
                },
                footer = { Box(Modifier.padding(16.dp)) { create.RenderContent() } },
            )
        }
        if (savedInstanceState == null) openReminder(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openReminder(intent)
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("notes.query", search.query)
        super.onSaveInstanceState(outState)
    }

    /** A tapped reminder opens its note, but only for the profile it belongs to. */
    private fun openReminder(request: Intent) {
        val note = request.getStringExtra("reminderNote") ?: return
        if (request.getStringExtra("reminderProfile") == profile.id) open(note)
    }

    private fun load() {
        val current = profile
        owner.text = current.name
        loading?.cancel()
        if (!ProfileSecurity.authorized(this, current.id)) {
            list.submitList(emptyList())
            message.text = "Unlock this profile to see its ${if (todo) "lists" else "notes"}."
            create.setEnabled(false)
            return
        }
        create.setEnabled(true)
        loading = lifecycleScope.launch {
            try {
                val rows = repo.list(current.id, search.query, kind)
                list.submitList(rows)
                // Reordering would mix up the full order while only matches are shown.
                list.enableReorder(search.query.isBlank())
                message.text = when {
                    rows.isNotEmpty() -> ""
                    search.query.isNotBlank() -> "No matches"
                    todo -> "No to-do lists yet"
                    else -> "No notes yet"
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message.text = "Could not load. Try again."
            }
        }
    }

    private fun open(id: String) {
        startActivity(Intent(this, NoteEditorActivity::class.java).putExtra("profile", profile.id).putExtra("note", id).putExtra("todo", todo))
    }

    private fun createNote() {
        val current = profile.id
        if (!ProfileSecurity.authorized(this, current)) return
        create.setEnabled(false)
        lifecycleScope.launch {
            runCatching { repo.create(current, kind) }
                .onSuccess { open(it.id) }
                .onFailure { message.text = "Could not create. Try again." }
            create.setEnabled(true)
        }
    }
}
