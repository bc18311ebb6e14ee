/*
 * Tracks which content categories kept files out of a sync, both on this device and on the peer,
 * and turns that into a notification. Each includes call checks a file against both selections and
 * records any exclusion in the shared Exclusions object. mergePeer adds what the peer reported,
 * and json exports the same fields as arrays. At the end of a run, show reads the accumulated
 * result.
 */
package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateScanCompletion
import org.json.JSONArray
import org.json.JSONObject

class SyncCategoryNotice {
    private val exclusions = SyncContentCategories.Exclusions()
    private val local get() = exclusions.local
    private val remote get() = exclusions.remote
    val blocked get() = exclusions.blocked

    fun includes(
        localFlags: SyncContentCategories.Selection,
        remoteFlags: SyncContentCategories.Selection,
        tool: String,
        path: String,
        sharedFileTypes: Boolean = false
    ) = exclusions.includes(
        SyncCategories.fileAccess(localFlags, remoteFlags, tool, path, sharedFileTypes)
    )

    fun json() = JSONObject().also { out ->
        exclusions.fields().forEach { (name, values) -> out.put(name, JSONArray(values)) }
    }

    /**
     * A null value or an absent array becomes an empty list. Each array is cut to the number of
     * known categories.
     */
    fun mergePeer(value: JSONObject?) {
        exclusions.mergePeer(
            listOf("local", "remote").associateWith { name ->
                value?.optJSONArray(name)?.let { array ->
                    (0 until array.length().coerceAtMost(SyncContentCategories.items.size))
                        .map { array.optString(it) }
                }.orEmpty()
            }
        )
    }

    /**
     * Titles follow the order of the category list, not the order of the set, and keys missing
     * from that list are dropped.
     */
    private fun messageNames(keys: Set<String>) = SyncCategories.categories
        .filter { it.key in keys }.joinToString(", ") { it.title }

    /**
     * With local holding one key and remote empty, this yields two lines: the folder sentence,
     * then one naming that category on localName.
     */
    fun message(folder: String, localName: String, remoteName: String) = buildList {
        add("Some files in $folder were not synced.")
        if (local.isNotEmpty()) add("Turn on ${messageNames(local)} on $localName to sync those files.")
        if (remote.isNotEmpty()) add("Turn on ${messageNames(remote)} on $remoteName to sync those files.")
    }.joinToString("\n")

    fun openIntent(c: Context, peerId: String) = Intent(c, MainActivity::class.java)
        .putExtra("showDeviceSync", true)
        .putExtra("sync.page", "Sync").putExtra("sync.peer", peerId)
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )

    fun show(
        c: Context,
        peerId: String,
        folder: String,
        localName: String,
        remoteName: String,
        report: SyncPeerRunReport
    ) {
        // Nothing is logged or shown unless some category blocked a file.
        if (!blocked) return
        SyncDiagnostics.event(
            "run.categories_blocked",
            mapOf("local" to local.joinToString(","), "remote" to remote.joinToString(","))
        )
        // When the report needs no attention, the text is just "Sync verified". Otherwise there is
        // one line for each problem the report flags.
        val message = if (report.needsAttention) buildList {
            if (report.categoriesBlocked) add(this@SyncCategoryNotice.message(folder, localName, remoteName))
            if (report.skippedRisk > 0L) add(report.skippedDetail)
            if (report.deferredDirectories > 0) add(report.deferredDetail)
        }.joinToString("\n") else "Sync verified"
        DuplicateScanCompletion.successAction(message, "Sync needs attention", "Open sync") {
            c.startActivity(openIntent(c, peerId))
        }
    }
}
