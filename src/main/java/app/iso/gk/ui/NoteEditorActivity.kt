/*
 * Builds one of two pages in onCreate, a plain note or a to-do checklist, sharing the title and
 * body inputs, the status line and the attachment strip. The model loads the note from the profile
 * and note extras, and CollectStateJob writes its state into the inputs while the activity is
 * started. During those writes the rendering flag is set, so the input listeners do not send them
 * back as edits. leaving blocks edits and pickers while closing or deleting. Picked files go to
 * attachmentTarget, which is set before a picker opens, and reminders may pass through a
 * notification permission request first.
 */
package app.iso.gk.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.R
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NoteAttachmentActions
import app.iso.gk.notes.NoteEditorModel
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.SharedAttachmentStrip
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.obvoto.shared.screens.NoteEditorLayout
import app.obvoto.shared.screens.TodoEditorLayout
import kotlinx.coroutines.launch

/**
 * Edits one note, or one to-do list ("todo" kind), of a profile: title, body and links, tasks,
 * attachments, voice recordings and a reminder. Edits are saved by the model as they are typed.
 */
class NoteEditorActivity : ThemedActivity() {
    /**
     * Lazy because NotesRepository.get needs the activity as context.
     */
    internal val repo by lazy { NotesRepository.get(this) }
    /**
     * Read from the intent on each use; a missing extra yields an empty string.
     */
    internal val profileId get() = intent.getStringExtra("profile").orEmpty()
    internal val noteId get() = intent.getStringExtra("note").orEmpty()
    internal val model: NoteEditorModel by viewModels()
    internal lateinit var status: TextView
    internal lateinit var titleInput: SharedNoteTitle
    internal lateinit var bodyInput: SharedNoteBody
    internal lateinit var links: SharedNoteLinks
    /**
     * Set only in the to-do layout; several methods test checklist for null to tell the two
     * layouts apart.
     */
    internal var listHeading: SharedTodoEditorHeader? = null
    internal var checklist: TodoChecklistView? = null
    /** Set while closing or deleting, so no further edit or picker starts. */
    internal var leaving = false
    /** Set while the model's state is written into the inputs, so those writes are not edits. */
    internal var rendering = false
    /** The note that picked attachments go to: this note, or a task's attachment note. */
    internal var attachmentTarget: String? = null
    /**
     * Decided by the loaded note's kind, or by the intent extra before the note has loaded.
     */
    internal val todo get() = model.state.value.note?.kind == "todo" || intent.getBooleanExtra("todo", false)
    /**
     * Exists only in the note layout, so setDeleteEnabled does nothing for a to-do list.
     */
    private var header: SharedNoteEditorHeader? = null
    private lateinit var attachments: SharedAttachmentStrip
    /**
     * Holds the due time while the permission dialog is open, for the callback to retry with.
     */
    private var pendingReminder: Long? = null

    /**
     * A cancelled picker returns an empty list. The target is copied before the coroutine, so a
     * later picker cannot redirect these files.
     */
    private val systemFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        val target = attachmentTarget
        lifecycleScope.launch { AttachFilesAction(null, Bundle(), uris, this@NoteEditorActivity, target).run() }
    }

    /**
     * After a grant with a stored time, requestReminder runs again and now passes the permission
     * check. Otherwise the checklist is told of the denial, or, for a note, the status line says
     * so.
     */
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val due = pendingReminder
        pendingReminder = null
        val tasks = checklist
        if (granted && due != null) requestReminder(due)
        else if (tasks != null) tasks.notificationDenied()
        else status.text = "Reminder not set. Allow notifications to receive reminders."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved flag keeps the to-do layout after recreation even when the intent lacks the
        // extra.
        val todoList = intent.getBooleanExtra("todo", false) ||
            savedInstanceState?.getBoolean("editor.todo") == true
        status = TextView(this).apply { setPadding(dp(16), dp(4), dp(16), dp(4)) }
        titleInput = SharedNoteTitle(this, "Title")
        bodyInput = SharedNoteBody(this, "Note")
        links = SharedNoteLinks(this)
        attachments = SharedAttachmentStrip(this)
        // Edits during rendering or leaving are ignored; the title listener sends the current body
        // along with the new title.
        titleInput.onValue = { if (!rendering && !leaving) model.edit(it, bodyInput.text) }
        // Links are rebuilt on every body change, including rendered ones, so they always match
        // the text shown.
        bodyInput.onValue = {
            if (!rendering && !leaving) model.edit(titleInput.text, it)
            links.render(it)
        }
        attachments.onOpen = { NoteAttachmentActions.open(this, it, attachments.currentList) }
        attachments.onRemove = { item -> lifecycleScope.launch { removeAttachment(item) } }
        // Results from the in-app media picker carry the URIs and an optional album path in one
        // bundle.
        supportFragmentManager.setFragmentResultListener(EditorMediaPicker.NOTES_RESULT, this) { _, result ->
            val target = attachmentTarget
            val uris = BundleCompat.getParcelableArrayList(result, "uris", Uri::class.java).orEmpty()
            lifecycleScope.launch { AttachFilesAction(result.getString("albumPath"), result, uris, this@NoteEditorActivity, target).run() }
        }
        // Back goes through the same leave path as the header button, so pending edits are saved
        // before closing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = LeaveActivityRef(this@NoteEditorActivity).invoke()
        })
        // Loading starts before either layout is built, and the collector launched below fills the
        // inputs once state arrives.
        model.load(profileId, noteId)
        if (todoList) installTodo(savedInstanceState) else installNote()
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { CollectStateJob(this@NoteEditorActivity).run() } }
        // The strip is filled once here; later changes call refreshAttachments again.
        refreshAttachments()
    }

    private fun installNote() {
        // A link is appended on a new line unless the body is blank; for example, "" becomes "url"
        // and "abc" becomes "abc\nurl".
        val noteHeader = SharedNoteEditorHeader(
            this,
            onBack = ::leave,
            onAttach = ::attachmentSheet,
            onVoice = { recordAttachment(null) },
            onDelete = ::askDelete,
            onSync = { ToolSyncUi.show(this, "note") },
            onLink = { NoteLinks.add(this) { url -> bodyInput.append(if (bodyInput.text.isBlank()) url else "\n$url") } },
        )
        header = noteHeader
        setToolPage {
            // The strip takes an 80dp row only when there are attachments; the body gets the
            // layout's remaining space through its modifier.
            NoteEditorLayout(
                header = { noteHeader.RenderContent() },
                title = { titleInput.RenderContent() },
                status = { AndroidView({ status }) },
                attachments = {
                    if (attachments.currentList.isNotEmpty()) Box(Modifier.fillMaxWidth().height(80.dp)) { attachments.RenderContent() }
                },
                body = { modifier -> Box(modifier) { bodyInput.RenderContent() } },
                links = { links.RenderContent() },
            )
        }
    }

    private fun installTodo(savedInstanceState: Bundle?) {
        // Renaming writes into titleInput, so the new name reaches the model through the title
        // listener like a typed edit.
        val heading = SharedTodoEditorHeader(this, GalleryProfiles.active(this).name, ::leave) {
            showSharedNameDialog(this, "Rename list", titleInput.text) { name -> titleInput.setText(name) }
        }
        listHeading = heading
        // The saved state goes to the checklist so its drafts survive recreation.
        val tasks = TodoChecklistView(this, profileId, noteId, RequestReminderRef(this), savedInstanceState)
        checklist = tasks
        // In this layout a link becomes a new task; a failed add is ignored and the list refreshes
        // either way. "Rename list" clicks the heading, which opens the same dialog as tapping it.
        setToolPage {
            TodoEditorLayout(
                header = { heading.RenderContent() },
                intro = { AndroidView({ status }) },
                tasks = { modifier, inset -> tasks.RenderContent(modifier, inset) },
                composer = { tasks.RenderComposer() },
                actions = {
                    SharedTodoActionBar(
                        this,
                        onSync = { ToolSyncUi.show(this, "todo") },
                        onTask = tasks::focusNewTask,
                        onAttach = ::attachmentSheet,
                        onVoice = { recordAttachment(null) },
                        onLink = { NoteLinks.add(this) { url -> lifecycleScope.launch { runCatching { repo.addTask(profileId, noteId, url) }; tasks.refresh() } } },
                        onMore = {
                            showSharedActionSheet(this, "List actions", listOf(
                                "Rename list" to heading::performClick,
                                "Delete list" to ::askDelete,
                            ))
                        },
                    )
                },
                footer = {
                    if (attachments.currentList.isNotEmpty()) Box(Modifier.fillMaxWidth().height(80.dp)) { attachments.RenderContent() }
                },
            )
        }
        tasks.refresh()
    }

    /**
     * Checked on every start, so switching or locking the profile while the editor is in the
     * background closes it on return.
     */
    override fun onStart() {
        super.onStart()
        // A note of another or a locked profile is never shown.
        if (GalleryProfiles.active(this).id != profileId || !ProfileSecurity.authorized(this, profileId)) finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to choose the layout after recreation.
        outState.putBoolean("editor.todo", checklist != null)
        checklist?.saveDraftState(outState)
    }

    private fun attachmentSheet() {
        // All four choices attach to the note itself, because no task id is passed.
        showSharedActionSheet(this, "Add attachment", listOf(
            "Albums" to { chooseAttachments(null) },
            "Library" to { chooseAttachments(null, existingOnly = true) },
            "System files" to { chooseSystemAttachments(null) },
            "Music" to { chooseAttachments(null, mode = 2) },
        ), listOf(R.drawable.ic_albums, R.drawable.ic_library, R.drawable.ic_system_file_picker, R.drawable.ic_music_solid))
    }

    /** Opens the media picker for this note or, with a task id, for that task. */
    fun chooseAttachments(task: String?, existingOnly: Boolean = false, mode: Int = 0) {
        // Delegates to the suspending overload that takes mediaType and libraryMode.
        lifecycleScope.launch { chooseAttachments(task, mediaType = mode, libraryMode = existingOnly) }
    }

    fun chooseSystemAttachments(task: String?) {
        if (leaving) return
        lifecycleScope.launch {
            // The target is resolved before the picker opens; if resolving a task's attachment
            // note fails, the picker never opens.
            runCatching { if (task == null) noteId else repo.taskAttachmentNote(profileId, noteId, task) }
                .onSuccess { attachmentTarget = it; systemFiles.launch(arrayOf("*/*")) }
                .onFailure { status.text = "Could not open attachments for this task" }
        }
    }

    fun recordAttachment(task: String?) {
        lifecycleScope.launch { RecordAttachmentJob(task, this@NoteEditorActivity).run() }
    }

    fun refreshAttachments() {
        lifecycleScope.launch {
            // A failed read leaves the strip as it was.
            runCatching { repo.attachments(profileId, noteId) }.onSuccess(attachments::submitList)
        }
    }

    /** Android 13 asks for the notification permission before the first reminder. */
    fun requestReminder(due: Long) {
        // On API 33 and later, missing permission stores the due time and asks first; the
        // permission callback then retries this method.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingReminder = due
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        val tasks = checklist
        // The checklist saves its own reminder; a note saves through a coroutine.
        if (tasks != null) tasks.saveReminder(due) else lifecycleScope.launch { saveReminder(due) }
    }

    fun setDeleteEnabled(enabled: Boolean) { header?.enableDelete(enabled) }

    private fun askDelete() {
        if (leaving) return
        showSharedConfirmation(this, if (checklist != null) "Delete this list?" else "Delete this note?",
            "It is removed from this device.", "Delete") {
            // leaving is set first, so edits, pickers and a second delete are refused while the
            // delete runs.
            leaving = true
            titleInput.isEnabled = false
            bodyInput.isEnabled = false
            setDeleteEnabled(false)
            ConfirmDeleteRef(this).invoke()
        }
    }

    /** Saves pending edits, then closes; a failed save keeps the editor open. */
    fun leave() {
        // Guards against a second close while a save is in flight.
        if (leaving) return
        leaving = true
        titleInput.clearFocus()
        bodyInput.clearFocus()
        lifecycleScope.launch {
            // A failed save resets leaving, so editing and a later close attempt work again.
            if (model.finishSaving().isSuccess) finish() else leaving = false
        }
    }

    /**
     * Truncates toward zero; for example, 16 at density 2.75 gives 44 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

/** Attachments for the picked documents, in the order they were picked. */
internal fun readUris(uris: List<Uri>, activity: NoteEditorActivity): List<NoteAttachment> = activity.attachmentsFromUris(uris)
