/*
 * Wraps a pairing object as a no-argument callback that opens its settings.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncNfcPairing

private class NfcSettingsAction(
    private val receiver: SyncNfcPairing,
) : () -> Unit {
    override fun invoke() = receiver.settings()
}
