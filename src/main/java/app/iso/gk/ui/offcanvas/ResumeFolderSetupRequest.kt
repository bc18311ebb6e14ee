/*
 * Resumes a paused folder setup by starting device sync and requesting a push of its folders to
 * its peer.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncPush
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncFolderSetupRun

internal class ResumeFolderSetupRequest(
    private val appContext: Context,
    private val paused: SyncFolderSetupRun,
    private val fragment: DeviceSyncFragment
) : () -> Unit {
    override fun invoke() {
        if (!DeviceSync.enabled(appContext)) return
        DeviceSync.start(appContext)
        // Errors show only while the fragment is attached, because requireContext throws
        // otherwise.
        SyncPush.request(appContext, paused.peer, paused.folderIds) { error ->
            if (error != null && fragment.isAdded) fragment.requireContext().showMessage(error)
        }
    }
}
