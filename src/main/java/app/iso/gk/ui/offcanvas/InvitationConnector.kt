/*
 * Connects an invitation by running the access check on the IO dispatcher, then handing the value
 * to the fragment.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncInvitationPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InvitationConnector(
    private val fragment: DeviceSyncFragment,
    private val scanned: SyncInvitationPreview?
) {
    suspend fun connect(value: String) {
        val context = fragment.requireContext().applicationContext
        withContext(Dispatchers.IO) {
            InvitationAccessCheck(context, value, fragment).run()
        }
        // Passes whether a scanned preview exists; the third argument is always true here.
        fragment.connectInvitation(value, scanned != null, true)
    }
}
