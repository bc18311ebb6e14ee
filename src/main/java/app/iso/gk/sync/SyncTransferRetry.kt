/*
 * Decides whether a failed chunk operation counts as a lost connection, and whether it earns one
 * delayed retry.
 */
package app.iso.gk.sync

internal object SyncTransferRetry {
    const val defaultDelayMillis = 30_000L
    fun isChunkOperation(operation: String) = operation == "offset" || operation == "read" || operation == "write"
    fun classifyChunkFailure(operation: String, failure: Throwable, transportLost: Boolean): Throwable = if (transportLost && isChunkOperation(operation)) SyncChunkConnectionInterrupted(failure) else failure
    /**
     * Returns null when no retry applies; only a first interrupted-connection failure gets the
     * delay.
     */
    fun delayAfter(failure: Throwable, alreadyRetried: Boolean, delayMillis: Long) = if (!alreadyRetried && failure is SyncChunkConnectionInterrupted) delayMillis else null
}
