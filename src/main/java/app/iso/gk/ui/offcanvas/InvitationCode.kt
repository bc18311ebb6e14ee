/*
 * Builds the invitation string from DeviceSync. It first refreshes pairing access when the
 * transport is not Tailscale, push is not authorized and the Pro account email is not blank.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.billing.ProAccounts
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncPush
import app.iso.gk.sync.SyncTransport

internal suspend fun DeviceSyncFragment.invitationCode(context: Context, scannerCloud: Boolean): String {
    if (SyncTransport.mode(context) != SyncTransport.Mode.TAILSCALE && !SyncPush.authorized(context) && ProAccounts.email.isNotBlank()) refreshPairingAccess()
    return DeviceSync.invitation(context, scannerCloud)
}
