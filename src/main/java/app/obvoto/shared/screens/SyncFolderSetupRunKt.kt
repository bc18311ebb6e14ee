@file:JvmName("SyncFolderSetupRunKt")

package app.obvoto.shared.screens

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends until [isBusy] turns false, polling every 100 ms for at most
 * 15 seconds; throws [IllegalStateException] when it has not settled by then.
 */
suspend fun awaitSyncFolderSetupIdle(isBusy: () -> Boolean) {
    // A timeout yields null, mapped to false. Because delay can be cancelled, the 15 s limit
    // interrupts polling.
    val settled = withTimeoutOrNull(15_000L) {
        while (isBusy()) delay(100)
        true
    } ?: false
    check(settled) { "Sync is still stopping. Try again in a moment." }
}
