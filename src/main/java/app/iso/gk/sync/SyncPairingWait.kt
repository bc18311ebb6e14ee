/*
 * Computes how long a pairing wait may last, decides which failures are worth retrying, and runs a
 * connect loop. The loop stops on success, on a non-retryable error, on cancellation or at the
 * deadline. Before each attempt, retry checks the deadline, the coroutine and the active flag.
 * Between failures it waits up to five seconds.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

object SyncPairingWait {
    private const val maximumMillis = 10 * 60 * 1000L
    private const val retryMillis = 5_000L
    const val EXPIRED = "Invitation expired. Create and copy a new code on the sending device."

    fun deadline(invitationExpires: Long, now: Long): Long {
        // Clamping now keeps now plus ten minutes from overflowing. The deadline is the earlier of
        // the invitation expiry and ten minutes from now.
        val safe = now.coerceAtMost(Long.MAX_VALUE - maximumMillis)
        return minOf(invitationExpires, safe + maximumMillis)
    }

    fun seconds(deadline: Long, now: Long): Long {
        val remaining = (deadline.coerceAtLeast(0) - now.coerceAtLeast(0)).coerceAtLeast(0)
        // Rounds partial seconds up: 1500 ms gives 2, 2000 ms gives 2, and 0 gives 0.
        return remaining / 1000L + if (remaining % 1000L == 0L) 0L else 1L
    }

    fun retryable(interrupted: Boolean, message: String?): Boolean {
        if (interrupted) return true
        return listOf("Pairing server connection unavailable", "Pairing connection closed", "Connection already active")
            .any { message?.contains(it, ignoreCase = true) == true }
    }

    /**
     * Matches only when the stored invitation id equals the given one and the receiver, key and
     * code agree.
     */
    fun matchesPending(invitationId: String, previous: (String) -> String?, request: (String) -> String?): Boolean =
        previous("invitationId") == invitationId &&
            listOf("receiverDeviceId", "key", "code").all { previous(it) == request(it) }

    suspend fun <T> retry(
        deadline: Long,
        now: () -> Long,
        active: () -> Boolean = { true },
        retryable: (Exception) -> Boolean,
        onAttempt: (Int) -> Unit = {},
        onFailure: (Int, Exception) -> Unit = { _, _ -> },
        connect: suspend () -> T
    ): T {
        var attempt = 0
        while (true) {
            if (now() >= deadline) throw IllegalStateException(EXPIRED)
            currentCoroutineContext().ensureActive()
            if (!active()) throw CancellationException("Pairing cancelled")
            attempt += 1
            onAttempt(attempt)
            try {
                return connect()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is never handled as a retryable failure.
                throw cancelled
            } catch (ex: Exception) {
                if (!active()) throw CancellationException("Pairing cancelled")
                onFailure(attempt, ex)
                if (!retryable(ex)) throw ex
                // The wait is capped so the delay never runs past the deadline. The next loop pass
                // then throws EXPIRED.
                val wait = minOf(retryMillis, (deadline - now()).coerceAtLeast(0))
                if (wait > 0) delay(wait)
            }
        }
    }
}
