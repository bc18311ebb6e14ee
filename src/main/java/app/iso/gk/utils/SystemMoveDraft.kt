package app.iso.gk.utils

import android.content.Context
import android.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Keeps a transfer selection on disk while the system folder picker is open. */
object SystemMoveDraft {
    data class Selection(val items: List<MediaItemObj>, val copyOnly: Boolean)

    private fun file(context: Context, token: String) =
        File(File(context.filesDir, "system-move-drafts"), "$token.json")

    /** Saves the selection and returns the token that loads it back. */
    fun saveSelection(context: Context, selection: Selection): String {
        val token = UUID.randomUUID().toString()
        val target = file(context, token).apply { parentFile?.mkdirs() }
        val json = JSONObject()
            .put("copyOnly", selection.copyOnly)
            .put("items", JSONArray(selection.items.map { DuplicateScanCheckpoint.media(it) }))
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            output.write(json.toString().toByteArray())
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
        return token
    }

    /** The saved selection, or null when the draft is gone or unreadable. */
    fun load(context: Context, token: String): Selection? = runCatching {
        val json = JSONObject(String(AtomicFile(file(context, token)).readFully()))
        val items = json.getJSONArray("items")
        Selection(List(items.length()) { DuplicateScanCheckpoint.media(items.getJSONObject(it)) }, json.getBoolean("copyOnly"))
    }.getOrNull()

    fun clear(context: Context, token: String) {
        AtomicFile(file(context, token)).delete()
    }
}
