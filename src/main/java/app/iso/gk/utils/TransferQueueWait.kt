package app.iso.gk.utils

import kotlinx.coroutines.delay

/**
 * Waits while [ready]'s `blocked` check holds, calling `waiting` and then `pause` on each round.
 *
 * @return true once no longer blocked and not canceled; false as soon as `canceled` reports true.
 */
internal object TransferQueueWait {
    suspend fun ready(
        blocked: () -> Boolean,
        canceled: () -> Boolean,
        waiting: () -> Unit,
        pause: suspend () -> Unit = { delay(500L) },
    ): Boolean {
        while (blocked()) {
            if (canceled()) return false
            waiting()
            pause()
        }
        // Re-checked after the loop, so a cancel during the final pause, or before any wait, still
        // returns false.
        return !canceled()
    }
}
