/*
 * Resolves an incoming sync trace to a local path and opens it, or says the file is still
 * arriving; the UI step runs on the completion handler.
 */
package app.iso.gk.utils

import android.app.Activity
import app.iso.gk.sync.SyncFileHistory
import app.iso.gk.sync.SyncFileTrace
import java.io.File

internal suspend fun openIncomingTrace(trace: SyncFileTrace, activity: Activity) {
    // Without a preview, the Verified history entry with the same id among the newest 100 is used.
    val fresh = if (trace.localPreview() != null || trace.operation.startsWith("RECYCLE")) {
        trace
    } else {
        SyncFileHistory.recent(activity.applicationContext, 100)
            .firstOrNull { it.id == trace.id && it.status == "Verified" } ?: trace
    }
    val path = if (fresh.operation.startsWith("RECYCLE")) {
        // Recycle entries look up the recoverable copy by the original local path, source side
        // first, plus the hash.
        val original = if (fresh.sourceLocal) fresh.sourcePath else if (fresh.destinationLocal) fresh.destinationPath else ""
        HistoryRecycleUndo.recoverable(
            activity.applicationContext,
            HistoryRecycleUndo.key(activity.applicationContext, original, fresh.hash),
        )?.let { File(it.folderPath.orEmpty(), it.nameRaw.orEmpty()).path }
    } else {
        fresh.localPreview()
    }
    DuplicateScanCompletion.handler.post {
        if (activity.isFinishing || activity.isDestroyed) return@post
        if (path != null) {
            TransferCompletion.openFile(activity, path)
        } else {
            activity.showMessage("This file is still arriving. It can open after verification.")
        }
    }
}
