/*
 * Adapts a SyncPairing instance into a function that turns an invitation string into its preview.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncInvitationPreview
import app.iso.gk.sync.SyncPairing

private class InvitationPreviewMapper(
    private val pairing: SyncPairing
) : (String) -> SyncInvitationPreview {
    override fun invoke(value: String): SyncInvitationPreview =
        pairing.invitationPreview(value)
}
