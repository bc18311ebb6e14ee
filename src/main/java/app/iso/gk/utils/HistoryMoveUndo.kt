/*
 * Saves a moved media item as JSON, together with the on-disk length and modification time of its
 * file, so that a history entry can later rebuild both the original and destination items. When
 * the entry is shown, an Undo button is added hidden. A background IO check shows it only if the
 * destination still matches those recorded values. Clicking it queues the reverse move, blocked on
 * both file paths. A private preferences flag keyed by the entry id records success, so the button
 * is not offered again.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.viewmodel.MoveMediaViewModel
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object HistoryMoveUndo {
    fun media(item: MediaItemObj): JSONObject {
        val file = java.io.File(item.folderPath.orEmpty(), item.nameRaw.orEmpty())
        return JSONObject()
            .put("id", item.id).put("uri", item.uri?.toString().orEmpty())
            .put("name", item.nameRaw.orEmpty()).put("folder", item.folderPath.orEmpty())
            .put("folderName", item.folderName.orEmpty()).put("size", item.size)
            .put("modified", item.dateModified).put("type", item.mediaType)
            .put("mime", item.mimeType.orEmpty())
            .put("length", if (file.isFile) file.length() else -1L)
            .put("mtime", if (file.isFile) file.lastModified() else -1L)
    }

    /**
     * Mirrors media but ignores length and mtime. A missing id, name, folder, size, modified or
     * type key throws JSONException, and a blank uri becomes null.
     */
    private fun JSONObject.item() = MediaItemObj(
        id = getLong("id"), uri = optString("uri").takeIf { it.isNotBlank() }?.let { Uri.parse(it) },
        nameRaw = getString("name"), folderName = optString("folderName"),
        folderPath = getString("folder"), size = getLong("size"),
        dateModified = getLong("modified"), mediaType = getInt("type"),
        mimeType = optString("mime")
    )

    // Adds an Undo button that is shown only while the moved file is still unchanged.
    fun bind(a: FragmentActivity, parent: LinearLayout, id: String, data: JSONObject) {
        val context = a.applicationContext
        val preferences = context.getSharedPreferences("history_move_undo", Context.MODE_PRIVATE)
        // An entry already undone gets no button.
        if (preferences.getBoolean(id, false)) return
        // A malformed record, such as one missing "original", "destination" or a required key,
        // silently yields no button instead of a crash.
        val entry = runCatching {
            TransferCompletion.Entry(data.getJSONObject("original").item(),
                data.getJSONObject("destination").item(),
                expectedLength = data.getJSONObject("destination").getLong("length"),
                expectedDateModified = data.getJSONObject("destination").getLong("mtime"))
        }.getOrNull() ?: return
        val button = MaterialButton(a, null,
            R.attr.materialButtonOutlinedStyle).apply {
            text = "Undo"
            contentDescription = "Undo move"
            // Starts hidden so it never appears before the unchanged check has finished.
            visibility = View.GONE
        }
        parent.addView(button)
        a.lifecycleScope.launch {
            val canUndo = withContext(Dispatchers.IO) { TransferCompletion.unchanged(context, entry) }
            button.visibility = if (canUndo) View.VISIBLE else View.GONE
        }
        button.setOnClickListener {
            // The button stays enabled here, so the user can retry after stopping sync.
            if (DeviceSync.isTransferring || SyncRunQueue.active) {
                a.showMessage("Stop the active sync before undoing this move")
                return@setOnClickListener
            }
            // Disabled so that repeated taps cannot queue a second undo while this one runs.
            button.isEnabled = false
            val app = context as App
            val repository = FavoritesRepository(context,
                EntryPointAccessors.fromApplication(context, RecycleMediaState.Access::class.java)
                    .recycleFavoriteDao())
            val viewModel = MoveMediaViewModel(app, repository)
            val request = runCatching {
                MoveQueue.enqueue(app, setOf(entry.destination.id), blockedScope = ScanTransferScope(
                    listOf(entry.original, entry.destination).mapTo(mutableSetOf()) {
                        java.io.File(it.folderPath.orEmpty(), it.nameRaw ?: it.name).path
                    }
                )) {
                    BackupReadOnly.requireWritable()
                    val completed = viewModel.undoCompletedTransfer(listOf(entry), false) == 1
                    // The flag is written only when exactly one entry was restored. commit writes
                    // synchronously, and check throws if the write fails.
                    if (completed) check(preferences.edit().putBoolean(id, true).commit())
                    if (completed) withContext(Dispatchers.Main) {
                        DuplicateScanCompletion.success("Move undone", "Undo complete")
                    }
                    emptySet()
                }
            }.getOrElse {
                // A failure to enqueue re-enables the button and leaves the files in place.
                button.isEnabled = true
                a.showMessage(it.message ?: "Could not start Undo. Files were kept.")
                return@setOnClickListener
            }
            a.lifecycleScope.launch {
                // Await failures are ignored, because the outcome is read from the preference flag
                // written inside the job.
                runCatching { MoveQueue.await(request) }
                button.isEnabled = true
                if (preferences.getBoolean(id, false)) {
                    button.visibility = View.GONE
                } else {
                    a.showMessage("The file changed or could not be restored. Files were kept.")
                }
            }
        }
    }
}
