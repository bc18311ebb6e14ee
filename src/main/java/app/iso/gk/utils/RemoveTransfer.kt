/*
 * Drops the token's scope and notifies scan sessions only when an entry existed.
 */
package app.iso.gk.utils

internal fun removeTransfer(token: Any) {
    if (ScanTransferGuard.transfers.remove(token) != null) {
        DuplicateScanSession.transfersChanged()
    }
}
