/*
 * When the pairing layer says an invitation value needs internet access, tells the fragment to
 * refresh pairing access.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.SyncPairing

internal class InvitationAccessCheck(
    private val context: Context,
    private val value: String,
    private val fragment: DeviceSyncFragment
) {
    suspend fun run() {
        if (SyncPairing.needsInternetAccess(context, value)) fragment.refreshPairingAccess()
    }
}
