/*
 * Drives a queued sync batch folder by folder: nextAdmitted picks the next piece of work from
 * folders whose admitted snapshot still matches, preferring a local run for a folder not yet
 * received and otherwise asking the remote side for all remaining ones. run loops over that
 * selection, rechecks batch ownership around each suspending step, and reports finished ids
 * through complete. A failed local run gets one retry when SyncTransferRetry grants a delay, and
 * only if the folder's Policy still equals the one captured before the first attempt.
 */
package app.iso.gk.sync

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

object SyncQueuedRun {
    /**
     * Data-class equality is what requireCurrentPolicy compares, so a change to any field, options
     * included, counts as changed settings.
     */
    data class Policy(
        val sourcePath: String,
        val sourceAlbum: String = "",
        val destinationId: String,
        val mode: String,
        val options: SyncOptions,
        val connection: String,
        val revision: String,
        val cloudEpoch: String,
        val categorySignature: String,
        val tool: String,
        val deletesInTwoWay: Boolean = true,
    )

    sealed interface Work {
        data class Local(val id: String) : Work
        data class Remote(val ids: List<String>) : Work
    }

    fun requireCurrentPolicy(expected: Policy, actual: Policy?) {
        check(actual == expected) { "Folder settings changed; review the Sync request" }
    }

    fun nextAdmitted(
        admission: SyncRunAdmission,
        ticket: SyncRunAdmission.Ticket,
        eligible: List<SyncRunRequest.Folder>,
        admitted: Map<String, SyncRunRequest.Folder>,
        requireAll: Boolean,
    ): Work? {
        // A folder is runnable only while enabled and equal to its admitted copy, so any edit
        // since admission drops it from the batch.
        val runnable = eligible.filter { it.enabled && admitted[it.id] == it }
        val remaining = admission.retain(
            ticket,
            runnable.mapTo(linkedSetOf()) { it.id },
            requireAll,
        ) ?: return null
        // A null from retain and an empty remaining set both end the batch with no work.
        if (remaining.isEmpty()) return null
        val runnableRemaining = runnable.filter { it.id in remaining }
        // One unreceived folder is run locally at a time; Remote is returned only once every
        // remaining folder is received, e.g. remaining A (received) and B (not) gives Local(B).
        runnableRemaining.firstOrNull { !it.received }
            ?.let { return Work.Local(it.id) }
        return Work.Remote(runnableRemaining.map { it.id })
    }

    suspend fun run(
        next: () -> Work?,
        ownsBatch: () -> Boolean,
        policy: (String) -> Policy,
        runLocal: suspend (String, Policy) -> Unit,
        requestRemote: suspend (List<String>) -> Unit,
        retryDelayMillis: () -> Long,
        onRetry: (String, Long) -> Unit,
        complete: (List<String>) -> Boolean,
    ): Boolean {
        while (true) {
            if (!ownsBatch()) return false
            currentCoroutineContext().ensureActive()
            // An exhausted queue still returns false if ownership was lost meanwhile.
            val work = next() ?: return ownsBatch()
            when (work) {
                is Work.Remote -> {
                    if (!ownsBatch()) return false
                    requestRemote(work.ids)
                    if (!ownsBatch() || !complete(work.ids)) return false
                }
                is Work.Local -> {
                    val expected = policy(work.id)
                    if (!ownsBatch()) return false
                    try {
                        runLocal(work.id, expected)
                    } catch (error: Exception) {
                        // One retry after the transfer delay, only if the folder settings are unchanged.
                        currentCoroutineContext().ensureActive()
                        if (!ownsBatch()) return false
                        val delayMillis = SyncTransferRetry.delayAfter(
                            failure = error,
                            alreadyRetried = false,
                            delayMillis = retryDelayMillis(),
                        ) ?: throw error
                        onRetry(work.id, delayMillis)
                        delay(delayMillis)
                        if (!ownsBatch()) return false
                        // check throws IllegalStateException when the settings differ, ending the
                        // run.
                        requireCurrentPolicy(expected, policy(work.id))
                        if (!ownsBatch()) return false
                        runLocal(work.id, expected)
                    }
                    if (!ownsBatch() || !complete(listOf(work.id))) return false
                }
            }
        }
    }
}
