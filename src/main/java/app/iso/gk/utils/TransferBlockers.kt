/*
 * Lists the labels of conflicting scopes and registers the transfer only when there are none.
 */
package app.iso.gk.utils

internal fun transferBlockers(
    scope: ScanTransferScope,
    token: Any,
): List<String> {
    val blockers = ScanTransferGuard.conflicts(scope)
    if (blockers.isEmpty()) ScanTransferGuard.transfers[token] = scope
    return blockers.map { it.label }
}
