/*
 * Wraps a suspend backup block with persisted status entries and turns a stored entry into display
 * text. run writes "running" first, then "success" when the block returns true; a false result
 * becomes an IOException so it follows the failure path, which writes "failed" and rethrows.
 * Cancellation writes "interrupted" and rethrows.
 */
package app.iso.gk.utils

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object ScheduledBackupStatus {
    private const val INTERRUPTED =
        "Scheduled backup interrupted; completion was not confirmed. Check the backup folder before retrying."

    data class Entry(val phase: String, val owner: String, val message: String)

    /**
     * A running entry from another owner never recorded an outcome, so it shows as interrupted;
     * owner "a" viewed by "b" gives INTERRUPTED.
     */
    fun display(entry: Entry, currentOwner: String): String =
        if (entry.phase == "running" && entry.owner != currentOwner) INTERRUPTED else entry.message

    /**
     * Records the attempt as running, then as succeeded, failed or interrupted;
     * the interrupted status is written even when the caller is cancelled.
     */
    suspend fun run(
        owner: String,
        persist: suspend (Entry) -> Unit,
        block: suspend () -> Boolean
    ): Boolean {
        try {
            persist(Entry("running", owner,
                "Scheduled backup running; completion is not yet confirmed"))
            if (!block()) {
                throw IOException("Scheduled backup could not complete; retry is pending")
            }
            persist(Entry("success", owner, "Backup saved and verified"))
            return true
        } catch (error: CancellationException) {
            // NonCancellable lets persist suspend even though the coroutine is already cancelled.
            withContext(NonCancellable) {
                try {
                    persist(Entry("interrupted", owner, INTERRUPTED))
                } catch (statusError: Exception) {
                    error.addSuppressed(statusError)
                }
            }
            throw error
        } catch (error: Exception) {
            // A null or blank message falls back to the class name, such as "IOException".
            val reason = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
            try {
                persist(Entry("failed", owner, "Scheduled backup failed: $reason"))
            } catch (statusError: Exception) {
                error.addSuppressed(statusError)
            }
            throw error
        }
    }
}
