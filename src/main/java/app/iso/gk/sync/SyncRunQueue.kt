/*
 * Runs one queued sync of a peer's folders at a time on a background IO scope. launch reserves a
 * ticket from SyncRunAdmission and captures each runnable folder's request target. It then drives
 * SyncQueuedRun with callbacks: the next admitted folder, the folder's current send policy, a
 * local preview-then-run through DeviceSync, and one remote request for received folders. The
 * ticket is released on a setup failure and in the coroutine's finally block, and only then does
 * onOutcome get the result. cancel and cancelPeer cancel the job only when the admission reports
 * that the cancel applied.
 */
package app.iso.gk.sync

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.random.Random

/**
 * Runs a peer's folders one after another (SyncQueuedRun): local folders are previewed and run
 * here; received folders are asked of the Cloud device in one request. One queue at a time.
 */
object SyncRunQueue {
    /**
     * stopped is set when the run did not finish or ended by coroutine cancellation.
     */
    data class Outcome(val success: Boolean, val detail: String, val stopped: Boolean = false)

    /**
     * Every read and change of the admission is synchronized on the admission itself.
     */
    private val admission = SyncRunAdmission()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the job of the latest launch; it is volatile because cancel can be called from another
     * thread.
     */
    @Volatile private var job: Job? = null

    val active: Boolean get() = synchronized(admission) { admission.busy }

    fun inFlight(): Set<SyncRunEligibility.Key> = synchronized(admission) { admission.inFlight }

    /**
     * A plain start accepts every folder (matches always returns true) and carries no Internet
     * admission.
     */
    fun start(c: Context, peer: String, ids: List<String>, done: (Boolean) -> Unit = {}) =
        launch(c, peer, ids, null, { _, _ -> true }, {}) { done(it.success) }

    /** An instant upload of one folder; it runs only while [matches] still holds for the folder. */
    fun startInstant(c: Context, peer: String, id: String, matches: (JSONObject, SyncFolders.Folder) -> Boolean) =
        launch(c, peer, listOf(id), null, matches, {}) {}

    /** A run asked for over Internet Sync: each folder must keep the policy it was admitted with. */
    fun startInternet(
        c: Context,
        peer: String,
        folders: List<String>,
        acknowledge: () -> Unit,
        onOutcome: (Outcome) -> Unit,
        admitted: SyncInternetRunRequest.Admission,
    ) = launch(c, peer, folders, admitted, { _, _ -> true }, acknowledge, onOutcome)

    /**
     * The job is cancelled only when the admission accepted the cancel.
     */
    fun cancel() {
        synchronized(admission) { if (admission.cancel()) job?.cancel() }
    }

    fun cancelPeer(id: String) {
        synchronized(admission) { if (admission.cancel(id)) job?.cancel() }
    }

    private fun launch(
        c: Context,
        peer: String,
        ids: List<String>,
        internet: SyncInternetRunRequest.Admission?,
        matches: (JSONObject, SyncFolders.Folder) -> Boolean,
        acknowledge: () -> Unit,
        onOutcome: (Outcome) -> Unit,
    ) {
        // The long-running job keeps the application context rather than the caller's context.
        val app = c.applicationContext
        DeviceSync.init(app)
        // reserve yields null while another run holds the admission; the caller then gets an
        // IllegalStateException right away, before any coroutine starts.
        val ticket = synchronized(admission) { admission.reserve(peer, ids) } ?: error("A sync is already running; wait or stop it first")
        // The local and remote steps check owns, so they stop once this ticket no longer owns the
        // admission, for example after a cancel.
        val owns = { synchronized(admission) { admission.owns(ticket) } }
        // Re-reads the peer config on each call, so a folder that is disabled or stops matching
        // drops out between steps.
        fun folders(): List<SyncFolders.Folder> {
            val cfg = DeviceSync.store.readPeer(peer)
            val runnable = SyncRunnableFolders.ids(cfg, ids).toSet()
            return SyncFolders.list(cfg).filter { it.id in runnable && matches(cfg, it) }
        }
        // The targets are captured once here; requestRemote later maps ids through this map with
        // getValue, which throws for an id missing from it.
        val admitted = try {
            // No runnable folder makes the check fail; the catch below releases the ticket and
            // rethrows.
            folders().associate { it.id to runRequestTarget(it) }.also { check(it.isNotEmpty()) { "Enable a folder pair first" } }
        } catch (error: Throwable) {
            // Without this release the ticket would stay reserved and every later start would fail
            // as already running.
            synchronized(admission) { admission.release(ticket) }
            throw error
        }
        // Overwrites the previous job reference, which is safe only because reserve admitted a
        // single run.
        job = scope.launch {
            val outcome = try {
                // acknowledge runs inside the coroutine before any folder; if it throws, the run
                // ends as a failure.
                acknowledge()
                val finished = SyncQueuedRun.run(
                    next = {
                        synchronized(admission) {
                            // The freshly read targets are compared with the launch-time map, and
                            // the flag tells nextAdmitted whether this is an Internet run.
                            SyncQueuedRun.nextAdmitted(admission, ticket, folders().map(::runRequestTarget), admitted, internet != null)
                        }
                    },
                    ownsBatch = owns,
                    policy = { id ->
                        val current = currentSendPolicy(DeviceSync.store.readPeer(peer), app, id)
                            ?: error("Folder settings changed; review the Sync request")
                        internet?.requirePolicy(SyncPush.pairId(DeviceSync.store.readPeer(peer)), id, current)
                        current
                    },
                    runLocal = { id, expected -> runLocal(app, peer, id, expected, owns) },
                    requestRemote = { remote -> requestRemote(app, peer, remote.map { admitted.getValue(it) }) },
                    retryDelayMillis = { SyncRetry.delay(app) + Random.nextLong(1_000) },
                    onRetry = { id, delay -> SyncDiagnostics.event("queue.retry", mapOf("folder" to SyncDiagnostics.ref(id), "delayMs" to delay)) },
                    complete = { done -> synchronized(admission) { admission.complete(ticket, done) } },
                )
                // A run that did not finish reports "Sync stopped" with stopped true.
                Outcome(finished, if (finished) "" else "Sync stopped", stopped = !finished)
            } catch (error: Throwable) {
                SyncDiagnostics.event("queue.failed", error = error)
                // stopped is true only for a coroutine cancellation, such as after cancel(); any
                // other error reports its own message or "Sync failed".
                Outcome(false, error.message ?: "Sync failed", stopped = error is kotlinx.coroutines.CancellationException)
            } finally {
                // Releasing in finally covers success, failure and cancellation alike.
                synchronized(admission) { admission.release(ticket) }
            }
            // onOutcome runs after the release, so the callback can start a new run; any exception
            // it throws is discarded.
            runCatching { onOutcome(outcome) }
        }
    }

    /**
     * Turns DeviceSync's callbacks into a suspension: a preview failure resumes with an exception,
     * otherwise the folder runs with the expected policy.
     */
    private suspend fun runLocal(c: Context, peer: String, id: String, expected: SyncQueuedRun.Policy, owns: () -> Boolean) =
        suspendCancellableCoroutine { cont ->
            DeviceSync.preview(c, id, peer, owns) { _, failure ->
                if (failure != null) {
                    // The isActive guard keeps a callback that arrives after cancellation from
                    // resuming a finished continuation, which would throw.
                    if (cont.isActive) cont.resumeWithException(IllegalStateException(failure))
                    return@preview
                }
                DeviceSync.runWithOutcome(c, owns, expected) { success, error ->
                    if (!cont.isActive) return@runWithOutcome
                    // A failure without an error object still fails, with a generic message.
                    if (success) cont.resume(Unit) else cont.resumeWithException(error ?: IllegalStateException("Sync failed"))
                }
            }
        }

    /**
     * All received folders go to the peer in one request, and one callback settles it.
     */
    private suspend fun requestRemote(c: Context, peer: String, folders: List<SyncRunRequest.Folder>) =
        suspendCancellableCoroutine { cont ->
            DeviceSync.requestRemoteRun(c, peer, folders) { failure ->
                if (!cont.isActive) return@requestRemoteRun
                // A null failure means success; any text becomes an IllegalStateException.
                if (failure == null) cont.resume(Unit) else cont.resumeWithException(IllegalStateException(failure))
            }
        }
}
