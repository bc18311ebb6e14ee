/*
 * Decides whether a sync run goes directly to the paired device over a local route or into a queue
 * for later. request checks the admitted folders against a first snapshot, then tries the route
 * picked by SyncConnectionRoute. It falls back to queueing only when there is no route, or when a
 * retryable transport failure happens before the remote side is reached. deliver applies the same
 * fallback rule to a payload the caller builds.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

internal object SyncRemoteRunDelivery {
    enum class Channel { DIRECT, QUEUED }

    data class Snapshot<Peer>(
        val peer: Peer,
        val pairingKey: String,
        val folders: List<SyncRunRequest.Folder>,
        val routes: List<String>
    )

    fun <Peer> request(
        admitted: List<SyncRunRequest.Folder>,
        current: () -> Snapshot<Peer>,
        canQueue: () -> Boolean,
        transportError: (Exception) -> Boolean = { syncConnectionRetryable(it.message.orEmpty()) },
        direct: (peer: Peer, route: String, revalidate: () -> Map<String, Any>) -> Boolean,
        enqueue: (peer: Peer, request: SyncRunRequest.Batch) -> Unit
    ): Channel {
        val initial = current()
        // The returned batch is discarded; the batch actually sent is rebuilt later from a fresh
        // snapshot.
        SyncRunRequest.revalidateRemote(admitted, initial.folders)
        val route = SyncConnectionRoute.localRequestRoute(initial.routes)
        if (route == null) {
            check(canQueue()) { "Authorize Internet Sync to run these folders" }
            val live = current()
            enqueue(live.peer, revalidate(admitted, initial, live))
            return Channel.QUEUED
        }
        // This is set once the fresh snapshot passes, just before the run request is built. From
        // then on a failure is rethrown instead of queued, so one run cannot go both ways.
        var connected = false
        try {
            val ok = direct(initial.peer, route) {
                revalidate(admitted, initial, current())
                    .also { connected = true }
                    .let { SyncFolderControl.runRequest(it.targetIds) }
            }
            check(ok) { "Update obvoTo on the Cloud device to run from this phone" }
            return Channel.DIRECT
        } catch (failure: Exception) {
            // Example: a "timed out" failure while connecting is queued, but the same failure
            // after revalidation is rethrown.
            val preConnectionFailure = failure !is CancellationException &&
                failure !is SyncTransferCompatibilityException &&
                !connected &&
                transportError(failure) &&
                canQueue()
            if (!preConnectionFailure) throw failure
            val live = current()
            enqueue(live.peer, revalidate(admitted, initial, live))
            return Channel.QUEUED
        }
    }

    fun <Peer> revalidate(
        admitted: List<SyncRunRequest.Folder>,
        initial: Snapshot<Peer>,
        live: Snapshot<Peer>
    ): SyncRunRequest.Batch {
        // A changed pairing key makes the folders admitted under the old pairing invalid.
        check(live.pairingKey == initial.pairingKey) { "The device pairing changed" }
        return SyncRunRequest.revalidateRemote(admitted, live.folders)
    }

    fun deliver(
        routes: List<String>,
        canQueue: () -> Boolean,
        unavailable: () -> Exception,
        transportError: (Exception) -> Boolean = { syncConnectionRetryable(it.message.orEmpty()) },
        direct: (route: String, onSent: () -> Unit) -> Unit,
        enqueue: () -> Unit
    ): Channel {
        val route = SyncConnectionRoute.localRequestRoute(routes)
        if (route == null) {
            if (!canQueue()) throw unavailable()
            enqueue()
            return Channel.QUEUED
        }
        // The callback sets this when the payload is out, so a later failure is not queued a
        // second time.
        var sent = false
        return try {
            direct(route) { sent = true }
            Channel.DIRECT
        } catch (failure: Exception) {
            val safeToQueue = failure !is CancellationException &&
                failure !is SyncTransferCompatibilityException &&
                !sent &&
                transportError(failure) &&
                canQueue()
            if (!safeToQueue) throw failure
            enqueue()
            Channel.QUEUED
        }
    }
}
