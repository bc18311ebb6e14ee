/*
 * Lists the pairing methods on offer: Code always, QR and NFC only when flagged, in declaration
 * order.
 */
package app.obvoto.shared.screens

enum class SyncPairingMethod(val label: String) {
    CODE("Code"),
    QR("QR Code"),
    NFC("NFC");

    companion object {
        fun available(qr: Boolean, nfc: Boolean = false): List<SyncPairingMethod> =
            entries.filter { it == CODE || (it == QR && qr) || (it == NFC && nfc) }
    }
}
