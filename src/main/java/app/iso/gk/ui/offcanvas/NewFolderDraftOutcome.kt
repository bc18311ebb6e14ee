/*
 * Creates a folder draft in one peer's view and reports, wrapped in a Result, whether its id was
 * new.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolderDrafts
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPeers

internal suspend fun newFolderDraftOutcome(
    context: Context,
    peerId: String,
    path: String,
): Result<Pair<SyncFolders.Folder, Boolean>> = runCatching {
    val peerView = SyncPeers.view(DeviceSync.config(context), peerId)
    val folder = SyncFolderDrafts.create(peerView, path)
    // Stops at the first matching id: existing ids a and b with draft id b give false, and an
    // empty list gives true.
    val isNew = run {
        for (item in SyncFolders.list(peerView)) {
            if (item.id == folder.id) {
                return@run false
            }
        }
        true
    }
    folder to isNew
}
