/*
 * Lists recorded events from one of two history stores, chosen by the organizer extra, and keeps
 * them in Compose state that the list reads. Loading is asynchronous through a callback, and each
 * change signal from the chosen store cancels any pending reload and starts a new DelayedLoad.
 * Clearing asks for confirmation, then reloads. Opening an entry parses its details JSON and
 * builds a dialog; pair records get tiles whose file URIs are resolved in coroutines before an
 * image or a preview is offered.
 */
package app.iso.gk.ui

import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.utils.AutoOrganizeHistory
import app.iso.gk.utils.DuplicateActivityHistory
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.screens.OperationHistoryContent
import app.obvoto.shared.screens.OperationHistoryEntry
import app.obvoto.shared.screens.OperationHistoryRecord
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * History of duplicate decisions, or of auto-organize moves with the "organizer" extra. A pair
 * record shows the kept and the removed file, each opening in its viewer while still available.
 */
class DuplicateHistoryActivity : ThemedActivity() {
    /**
     * A getter, so the intent extra is read again on each use; a missing extra means the duplicate
     * history.
     */
    internal val organizer get() = intent.getBooleanExtra("organizer", false)
    /**
     * Each record is keyed by the event id, carries the event's date text and holds the event
     * itself for the row and the dialog.
     */
    private val records = mutableStateOf<List<OperationHistoryRecord<DuplicateActivityHistory.Event>>>(emptyList())
    /**
     * Shown only while the list is empty: "Loading…" until the first load finishes, then either
     * the empty or the error text.
     */
    private val message = mutableStateOf("Loading…")
    /**
     * Holds the latest scheduled reload, so a newer change can cancel it before it runs.
     */
    private var reload: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolPage {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                ToolScreenHeader(this@DuplicateHistoryActivity, if (organizer) "Auto-organize history" else "Duplicate history", FinishAction(this@DuplicateHistoryActivity))
                // The Clear action is enabled only while there are records; each row shows a short
                // time and the event summary.
                OperationHistoryContent(
                    records.value,
                    Modifier.fillMaxSize(),
                    controls = {
                        HeaderAction("Clear history", ConfirmClearAction(this@DuplicateHistoryActivity), records.value.isNotEmpty()) {
                            Icon(painterResource(R.drawable.ic_delete), null, Modifier.size(24.dp))
                        }
                    },
                    empty = { Text(message.value, Modifier.padding(vertical = 16.dp)) },
                ) { event ->
                    OperationHistoryEntry(
                        event.title,
                        "${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(event.time))} · ${event.summary}",
                        Modifier.padding(vertical = 8.dp),
                        onOpen = { open(event) },
                    )
                }
            }
        }
        // Bursts of recorded events reload once, shortly after the last one.
        val changes = if (organizer) AutoOrganizeHistory.changes else DuplicateActivityHistory.changes
        // Each change cancels the previous reload job before launching a new one, and
        // lifecycleScope ends any pending job when the activity is destroyed.
        changes.observe(this) { reload?.cancel(); reload = lifecycleScope.launch { DelayedLoad(this@DuplicateHistoryActivity)() } }
        // The first load runs right away, without waiting for a change signal.
        load()
    }

    internal fun load() {
        // One callback serves both stores. Success replaces the whole list and switches the empty
        // text; failure keeps the current records and shows the error text.
        val done: (Result<List<DuplicateActivityHistory.Event>>) -> Unit = { result ->
            result.onSuccess { events ->
                val day = DateFormat.getDateInstance()
                // Rows carry the default date format here, while each entry line formats only the
                // short time.
                records.value = events.map { OperationHistoryRecord(it.id.toString(), day.format(Date(it.time)), it) }
                message.value = "No history yet"
            }.onFailure { message.value = "Could not read the history" }
        }
        if (organizer) AutoOrganizeHistory.list(this, done) else DuplicateActivityHistory.list(this, done)
    }

    internal fun confirmClear() {
        showSharedConfirmation(this, "Clear history?", "Every record is removed. Files are not changed.", "Clear") {
            // The clear result is not examined; the list reloads either way and shows whatever the
            // store now holds.
            val done: (Result<Int>) -> Unit = { load() }
            if (organizer) AutoOrganizeHistory.clear(this, done) else DuplicateActivityHistory.clear(this, done)
        }
    }

    /** Shows a record's details; pair decisions show both files as tiles. */
    private fun open(event: DuplicateActivityHistory.Event) {
        // Details that are missing or are not valid JSON give null, which falls through to the
        // plain summary below.
        val details = runCatching { JSONObject(event.details) }.getOrNull()
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(8), dp(24), 0) }
        // Only "pair" records get tiles. The kept file is never marked deleted or permanent, while
        // the deleted file carries the record's permanent flag. A missing object becomes an empty
        // JSONObject, so the name shows empty.
        if (details?.optString("kind") == "pair") {
            val permanent = details.optBoolean("permanent")
            tile(column, "Kept", details.optJSONObject("kept") ?: JSONObject(), deleted = false, permanent = false)
            tile(column, if (permanent) "Permanently deleted" else "Moved to Recycle Bin", details.optJSONObject("deleted") ?: JSONObject(), true, permanent)
        } else {
            column.addView(TextView(this).apply { text = event.summary })
        }
        MaterialAlertDialogBuilder(this).setTitle(event.title).setView(column).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Adds the label above the image. The text is rewritten once the URI is known, and both views
     * are passed to the preview.
     */
    private fun tile(column: LinearLayout, label: String, data: JSONObject, deleted: Boolean, permanent: Boolean) {
        val image = MediaTileImageView(this)
        val state = TextView(this).apply { text = "$label · ${data.optString("name")}" }
        column.addView(state)
        column.addView(image)
        // The URI is resolved off the click path in lifecycleScope, so leaving the activity
        // cancels it.
        lifecycleScope.launch {
            val uri: Uri? = MediaTileUriLoader(deleted, permanent, data, this@DuplicateHistoryActivity)()
            // The dialog's views may outlive the activity's usable state, so nothing is loaded
            // after it starts finishing.
            if (isFinishing || isDestroyed) return@launch
            // An unresolved file keeps no image and no click handler; only the label shows that it
            // is gone.
            if (uri == null) {
                state.text = "$label · ${data.optString("name")} · no longer available"
                return@launch
            }
            Glide.with(this@DuplicateHistoryActivity).load(uri).into(image)
            // Each tap starts a new preview coroutine with the resolved URI.
            image.setOnClickListener { lifecycleScope.launch { MediaTilePreview(this@DuplicateHistoryActivity, image, state, deleted, data, uri)() } }
        }
    }

    /**
     * Truncates toward zero; for example, 24 at density 2.5 gives 60 pixels.
     */
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
