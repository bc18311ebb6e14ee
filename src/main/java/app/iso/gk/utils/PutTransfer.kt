/*
 * Stores the scope under the token, overwriting any earlier entry.
 */
package app.iso.gk.utils

internal fun putTransfer(
    token: Any,
    scope: ScanTransferScope,
) {
    ScanTransferGuard.transfers[token] = scope
}
