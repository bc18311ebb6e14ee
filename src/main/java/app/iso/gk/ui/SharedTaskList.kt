/*
 * Hosts a Compose checklist inside an ordinary Android view and styles it from a hidden TextView,
 * so that its font, text size and colors follow the surrounding theme. Callers push tasks through
 * submitList, which pairs each task with its attachments in observable state. The lazily built
 * ComposeView redraws from that state. User actions leave through assignable callback properties
 * that do nothing by default, so they need to be set before anyone can interact with the list.
 * Each row keeps its own edit text and error in composition state, keyed by task id.
 */
package app.iso.gk.ui

import android.content.Context
import android.net.Uri
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.iso.gk.R
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NoteAttachmentThumbnail
import app.iso.gk.notes.TodoItem
import app.obvoto.shared.controls.AttachmentStrip
import app.obvoto.shared.controls.LinkActions
import app.obvoto.shared.controls.TaskDetailActions
import app.obvoto.shared.controls.TaskInlineEditor
import app.obvoto.shared.screens.ChecklistTaskList
import app.obvoto.shared.screens.ChecklistTaskRow
import com.google.android.material.color.MaterialColors

/**
 * onReorder is handed unchanged to ChecklistTaskList as its reorder callback.
 */
class SharedTaskList(
    private val c: Context,
    private val onReorder: (List<String>) -> Unit,
) {
    /**
     * The TextView is never shown and only supplies style values. textSize is set as 17 sp, but
     * its getter returns pixels, which RenderContent converts back to sp.
     */
    private val reference = TextView(c).apply { textSize = 17f }
    private val foreground = Color(reference.currentTextColor)
    /**
     * colorPrimary is resolved against the theme of the passed Context.
     */
    private val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))
    /**
     * submitList replaces this list as a whole, and every change recomposes the list.
     */
    private var entries by mutableStateOf<List<TaskPresentation>>(emptyList())
    /**
     * The value is in pixels. With the default argument, 96 px at density 3 becomes a bottom inset
     * of 32.dp.
     */
    var bottomPadding by mutableIntStateOf(0)
    var onDone: (String, Boolean) -> Unit = { _, _ -> }
    /**
     * The arguments are the task id, the trimmed text and a completion callback that closes the
     * editor. The editor stays open with its text until that callback runs.
     */
    var onSave: (String, String, () -> Unit) -> Unit = { _, _, _ -> }
    var onAttach: (String) -> Unit = {}
    var onMore: (String) -> Unit = {}
    var onOpenAttachment: (String, NoteAttachment) -> Unit = { _, _ -> }
    var onRemoveAttachment: (String, NoteAttachment) -> Unit = { _, _ -> }

    /**
     * The view is created once. Its composition is disposed when it leaves the window or its pool,
     * and it is composed again if the view is attached again.
     */
    val view: ComposeView by lazy { ComposeView(c).apply { tag = "shared.task.list"; setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool); setContent { RenderContent() } } }

    /**
     * Only the attachment list of each media pair is used. Tasks with no entry in the map get no
     * attachments.
     */
    fun submitList(items: List<TodoItem>, media: Map<String, Pair<String, List<NoteAttachment>>>) {
        entries = items.map { TaskPresentation(it, media[it.id]?.second.orEmpty()) }
    }

    /**
     * The function can also be embedded in another composition, with a caller-supplied inset
     * instead of bottomPadding.
     */
    @Composable fun RenderContent(modifier: Modifier = Modifier, bottomInset: Dp = with(LocalDensity.current) { bottomPadding.toDp() }) {
        val colors = lightColorScheme(primary = primary, onSurface = foreground, onSurfaceVariant = foreground)
        val family = FontFamily(reference.typeface)
        val labelStyle = TextStyle(fontSize = 14.sp, fontFamily = family)
        MaterialTheme(colorScheme = colors, typography = Typography(labelLarge = labelStyle)) {
            val density = LocalDensity.current
            // Converting the reference size back to sp gives 17.sp. For example, at density 2 with
            // font scale 1, 34 px divided by 2 is 17.
            val baseStyle = TextStyle(color = foreground, fontSize = with(density) { reference.textSize.toSp() }, fontFamily = family)
            // Reordering is always enabled, and the drag handle is tinted with the primary color.
            ChecklistTaskList(entries, id = { it.task.id }, title = { NoteLinks.taskLabel(it.task.text) }, bottomInset = bottomInset, reorderEnabled = true, onReorder = onReorder, handleIcon = { Icon(painterResource(R.drawable.ic_drag_handle), null, Modifier.size(24.dp), primary) }, modifier = modifier) { entry ->
                val item = entry.task
                // A null value means the row is not being edited. The value survives recreation
                // because it is saveable, and the row is disabled while it is non-null.
                val editText = rememberSaveable(item.id) { mutableStateOf<String?>(null) }
                val editError = remember(item.id) { mutableStateOf<String?>(null) }
                val links = remember(item.text) { NoteLinks.urls(item.text) }
                val firstAttachment = entry.attachments.firstOrNull()
                // Two attachments and one link produce the badge "2 attachments · 1 link". A task
                // with neither gets an empty string.
                val attachmentLabel = if (entry.attachments.isEmpty()) null else "${entry.attachments.size} attachment${if (entry.attachments.size == 1) "" else "s"}"
                val linkLabel = if (links.isEmpty()) null else "${links.size} link${if (links.size == 1) "" else "s"}"
                val badge = listOfNotNull(attachmentLabel, linkLabel).joinToString(" · ")
                // Blank input shows an error and does not save. A valid save leaves the editor
                // open until onSave calls the completion callback.
                val save = { val value = editText.value.orEmpty().trim(); if (value.isBlank()) editError.value = "Enter a task" else onSave(item.id, value) { editText.value = null; editError.value = null } }
                // Only the first attachment is shown as the row thumbnail. The details section
                // lists all attachments.
                ChecklistTaskRow(id = item.id, title = NoteLinks.taskLabel(item.text), done = item.done, enabled = editText.value == null, onDone = { onDone(item.id, it) }, onEdit = { editText.value = item.text; editError.value = null }, modifier = Modifier.weight(1f), info = badge, textStyle = baseStyle, thumbnail = if (firstAttachment == null) null else {
                    { Box(Modifier.fillMaxSize().clickable { onOpenAttachment(item.id, firstAttachment) }.semantics { contentDescription = "Open attachment ${firstAttachment.name}" }) { NoteAttachmentThumbnail(firstAttachment) } }
                }, links = {
                    links.forEach { url -> LinkActions(label = Uri.parse(url).host ?: "Link", onOpen = { NoteLinks.open(c, url) }, onCopy = { NoteLinks.copy(c, url) }, textStyle = baseStyle.copy(fontSize = 14.sp)) }
                }, editor = {
                    val value = editText.value
                    if (value != null) TaskInlineEditor(value = value, onValue = { editText.value = it; editError.value = null }, onSave = save, onCancel = { editText.value = null; editError.value = null }, error = editError.value, textStyle = baseStyle.copy(fontSize = 18.sp))
                }, details = {
                    TaskDetailActions(onEdit = { editText.value = item.text; editError.value = null }, onAttach = { onAttach(item.id) }, onMore = { onMore(item.id) }, attachIcon = { Icon(painterResource(R.drawable.ic_plus), null, Modifier.size(24.dp), primary) })
                    if (entry.attachments.isNotEmpty()) AttachmentStrip(entry.attachments, key = { it.id }, name = { it.name }, onOpen = { onOpenAttachment(item.id, it) }, onRemove = { onRemoveAttachment(item.id, it) }, textStyle = baseStyle.copy(fontSize = 13.sp), thumbnail = { NoteAttachmentThumbnail(it) })
                })
            }
        }
    }
}
