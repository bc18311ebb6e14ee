/*
 * Android card-emulation service that answers NFC commands from SyncNfcSession's current payload
 * through SyncNfcProtocol.reply. Chunk requests are served only after a successful select in the
 * same activation.
 */
package app.iso.gk.sync

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

class SyncNfcService : HostApduService() {
    private var selected = false

    override fun processCommandApdu(command: ByteArray, extras: Bundle?): ByteArray? {
        val payload = SyncNfcSession.bytes()
        if (command.contentEquals(SyncNfcProtocol.select)) {
            selected = payload != null
            if (selected) SyncNfcSession.selected()
            return SyncNfcProtocol.reply(command, payload)
        }
        return SyncNfcProtocol.reply(command, if (selected) payload else null)
    }

    override fun onDeactivated(reason: Int) {
        selected = false
    }
}
