/*
 * Waits for billing to go idle, refreshes, then returns the next idle state's message; returns
 * null if billing is unavailable.
 */
package app.iso.gk.billing

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun restoreSignedInPurchaseMessage(): String? {
    if (!ProBilling.available) return null
    // Both waits share one 75-second limit; a timeout yields the fallback text.
    return withTimeoutOrNull(75_000L) {
        ProBilling.state.first { !it.busy }
        ProBilling.refresh()
        ProBilling.state.first { !it.busy }.message
    } ?: "Google Play is still checking your subscription. Check the Pro screen shortly."
}
