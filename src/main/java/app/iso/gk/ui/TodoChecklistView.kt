/*
 * Runs a note's to-do checklist. It loads the tasks, each task's attachments and the note's
 * reminder from NotesRepository, then passes them to a task list, a draft composer with its
 * attachment strip, and a status panel. Every edit from those widgets comes back as a callback and
 * goes through mutate, which runs repository writes one at a time under a single Mutex and reloads
 * afterwards. The draft task is a stored task whose id sits in draftId and is hidden from the
 * list. Its open state and text survive recreation through saveDraftState and the saved Bundle.
 */
package app.iso.gk.ui

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NoteAttachmentActions
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.SharedAttachmentStrip
import app.iso.gk.notes.TodoReminder
import app.iso.gk.notes.TodoReminders
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.obvoto.shared.controls.TaskComposerPanel
import app.obvoto.shared.screens.ChecklistLayout
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/** Task checklist of a note, with a composer for new tasks and the reminder status. */
internal class TodoChecklistView(
    internal val host: NoteEditorActivity,
    internal val profile: String, internal val note: String,
    private val requestReminder: (Long) -> Unit,
    saved: Bundle? = null,
) {
    internal val repo = NotesRepository.get(host)
    private val taskList: SharedTaskList
    /**
     * Maps a task id to its attachment container and that container's attachments. It is rebuilt
     * on each refresh, so the open and remove callbacks act on the last loaded snapshot.
     */
    private var taskMedia = emptyMap<String, Pair<String, List<NoteAttachment>>>()
    internal var draftId = saved?.getString("todo.draftId")
    internal val draft = SharedTaskComposer(host)
    private val draftAttachments = SharedAttachmentStrip(host)
    /**
     * Each queued change and the refresh that follows it finish before the next change starts.
     */
    private val mutations = Mutex()
    private val status: SharedChecklistStatus
    init {
        // The status panel's three callbacks pick a reminder, clear it through mutate, and open
        // this app's notification settings page.
        status = SharedChecklistStatus(host, ::pickReminder, { mutate { clearReminder(this) } }) {
            host.startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", host.packageName))
        }
        val composerOpen = saved?.getBoolean("todo.composerOpen") == true
        val draftText = saved?.getString("todo.draftText")
        draft.apply {
            // The composer starts expanded if it was open before, still holds non-blank text, or
            // already has a draft task.
            expanded = composerOpen || !draftText.isNullOrBlank() || draftId != null
            text = draftText ?: ""
            // Typing persists only once a draft task id exists; before that the text stays in the
            // composer.
            onValue = { value -> draftId?.let { id -> mutate { saveTask(this@TodoChecklistView, id, value) } } }
            onAdd = {
                if (!expanded) focusNewTask()
                else if (!adding) {
                    val value = text
                    // Setting adding before the write is queued makes further taps do nothing
                    // while it is true; blank text shows an error and writes nothing.
                    if (value.isBlank()) error = "Enter a task" else { adding = true; mutate { addDraftTask(this@TodoChecklistView, value) } }
                }
            }
            // saveDraft receives the chosen action as the prepare step, so the draft can get a
            // task id before the action runs.
            onAttach = { attachmentSheet { action -> mutate { saveDraft(this@TodoChecklistView, action) } } }
        }
        taskList = SharedTaskList(host, { ids -> mutate { reorderTasks(this@TodoChecklistView, ids) } }).apply {
            onDone = { id, done -> mutate { setTaskDone(this@TodoChecklistView, id, done) } }
            onSave = { id, text, finished -> mutate { editTask(this@TodoChecklistView, id, text, finished) } }
            onAttach = { id -> attachmentSheet(id) }
            onMore = { id -> taskActions(id) }
            // A task with no container in taskMedia makes open and remove do nothing.
            onOpenAttachment = { id, attachment -> taskMedia[id]?.let { NoteAttachmentActions.open(host, attachment, it.second) } }
            onRemoveAttachment = { id, attachment -> taskMedia[id]?.let { media -> mutate { detachAttachment(this@TodoChecklistView, media, attachment) } } }
        }
    }
    fun saveDraftState(out: Bundle) {
        out.putBoolean("todo.composerOpen", draft.expanded)
        out.putString("todo.draftId", draftId)
        out.putString("todo.draftText", draft.text)
    }
    fun focusNewTask() { draft.requestFocus() }
    /**
     * Both checks must pass: the active gallery profile is this view's profile, and that profile
     * is authorized. Coroutines check again, because the profile can change before they run.
     */
    private fun permitted() = GalleryProfiles.active(host).id == profile && ProfileSecurity.authorized(host, profile)
    private fun attachmentSheet(task: String? = null, prepare: (((String) -> Unit) -> Unit)? = null) {
        val actions = listOf(
            Triple("Albums", R.drawable.ic_albums) { attachmentSheetRun(task, prepare) { host.chooseAttachments(it) } },
            Triple("Library", R.drawable.ic_library) { attachmentSheetRun(task, prepare) { host.chooseAttachments(it, existingOnly = true) } },
            Triple("System files", R.drawable.ic_system_file_picker) { attachmentSheetRun(task, prepare) { host.chooseSystemAttachments(it) } },
            Triple("Music", R.drawable.ic_music_solid) { attachmentSheetRun(task, prepare) { host.chooseAttachments(it, mode = 2) } },
            Triple("Voice", R.drawable.ic_microphone) { attachmentSheetRun(task, prepare) { host.recordAttachment(it) } },
            Triple("Link", R.drawable.ic_link) { NoteLinks.add(host) { url ->
                if (task == null) attachmentSheetRun(task, prepare) { draft.text = draft.text + if (draft.text.isBlank()) url else "\n$url"
                    // For the draft, a link is appended on a new line unless the text is blank;
                    // for example, "Buy milk" becomes "Buy milk", a newline, then the URL. It is
                    // then sent to onValue so an existing draft task saves it.
                    draft.onValue.invoke(draft.text) } else mutate { appendAttachmentToTask(this, url, task) }
            } },
        )
        // Labels and icons go in as parallel lists, so their order must match.
        showSharedActionSheet(host, "Add attachment", actions.map { it.first to it.third }, actions.map { it.second })
    }
    // Runs the action for an existing task, or lets the caller prepare a draft task first.
    private fun attachmentSheetRun(task: String?, prepare: (((String) -> Unit) -> Unit)?, action: (String) -> Unit) {
        // When there is no task and no prepare step, the action is dropped.
        if (task != null) action(task) else prepare?.invoke(action)
    }
    internal var adding = false
    /**
     * Permission is checked before launching and again inside the lock. Any failure other than
     * cancellation shows a message and reloads; cancellation is rethrown so coroutine cancellation
     * still propagates.
     */
    private fun mutate(action: suspend () -> Unit) {
        if (!permitted()) return
        host.lifecycleScope.launch { mutations.withLock {
            try { if (permitted()) { action(); refresh() } } catch (e: Exception) { if (e is CancellationException) throw e
                status.message = "Could not save this change. Please try again."; refresh()
            }
        } }
    }
    fun refresh() {
        if (!permitted()) return
        host.lifecycleScope.launch {
        try {
        val tasks = repo.tasks(profile, note)
        val containers = repo.taskAttachmentContainers(profile, note)
        taskMedia = containers.mapValues { it.value to repo.attachments(profile, it.value) }
        // Only the first stored reminder matching both profile and note is used.
        val due = repo.reminders().firstOrNull { it.profile == profile && it.note == note }
        // Checking again after the loads keeps data from a profile that is no longer active off
        // the screen.
        if (!permitted()) return@launch
        // This only hides the settings prompt; saveReminder and notificationDenied are what show
        // it.
        if (TodoReminders.allowed(host)) status.showSettings = false
        // The draft's attachments come from the draft task's own container, and the callbacks
        // below capture this snapshot.
        val media = draftId?.let(taskMedia::get)
        draftAttachments.onOpen = { attachment -> NoteAttachmentActions.open(host, attachment, media?.second.orEmpty()) }
        draftAttachments.onRemove = { attachment -> media?.let { pair -> mutate { detachAttachment(this@TodoChecklistView, pair, attachment) } } }
        draftAttachments.submitList(media?.second.orEmpty())
        val visibleTasks = tasks.filterNot { it.id == draftId }
        taskList.submitList(visibleTasks, taskMedia)
        // The count includes the hidden draft task. With three tasks, the draft among them, and
        // one done, it reads "1 / 3 completed".
        status.summary = "${tasks.count { it.done }} / ${tasks.size} completed"
        status.hasReminder = due != null
        // Shows the month abbreviation, day and 12-hour time in the device locale, or the prompt
        // text when no reminder exists.
        status.reminder = due?.let { SimpleDateFormat("MMM d · h:mm a", Locale.getDefault()).format(Date(it.due)) } ?: "Set reminder"
        } catch (e: Exception) { if (e is CancellationException) throw e
            status.message = "Could not load this list. Reopen it to retry."
        } }
    }
    fun saveReminder(due: Long) {
        // Times at or before now are rejected before any write.
        if (due <= System.currentTimeMillis()) { status.message = "Choose a future date and time."; return }
        if (!TodoReminders.allowed(host)) { status.message = "Enable To-do reminder notifications in Android Settings, then try again."; status.showSettings = true; return }
        mutate {
            // The reminder is stored before it is scheduled. If storing throws, scheduling is
            // skipped and mutate shows the failure message.
            val reminder = TodoReminder(profile, note, due); repo.setReminder(profile, note, due); TodoReminders.schedule(host, reminder)
            status.message = "Reminder saved. Android may delay delivery while idle."
        }
    }
    /**
     * Turns on the settings prompt so the user can enable notifications there.
     */
    fun notificationDenied() { status.showSettings = true; status.message = "Reminder not set. Allow notifications to receive reminders." }
    /**
     * The chosen time goes to requestReminder as epoch milliseconds.
     */
    private fun pickReminder() { if (permitted()) pickReminderTime(host, requestReminder) }
    private fun taskActions(id: String) { showSharedActionSheet(host, "Task actions", listOf(
        "Photos and videos" to { host.chooseAttachments(id) },
        "Music" to { host.chooseAttachments(id, mode = 2) },
        "Record voice" to { host.recordAttachment(id) },
        "Add link" to { NoteLinks.add(host) { url -> mutate { appendUrlToTask(this, id, url) } } },
        "Remove task" to { mutate { removeTaskFromNote(this, id) } },
    )) }
    @Composable fun RenderContent(modifier: Modifier, bottomInset: Dp) {
        ChecklistLayout(status = { status.RenderStatus() }, tasks = { taskList.RenderContent(it, bottomInset) },
            feedback = { status.RenderFeedback() }, modifier = modifier.padding(horizontal = 16.dp))
    }
    @Composable fun RenderComposer() {
        TaskComposerPanel(editor = { draft.RenderContent() }, attachments = {
            if (draftAttachments.currentList.isNotEmpty()) Box(Modifier.fillMaxWidth().height(80.dp), Alignment.TopStart) { draftAttachments.RenderContent() }
        }, modifier = sharedPageBackground(host).padding(horizontal = 16.dp, vertical = 8.dp))
    }

}
