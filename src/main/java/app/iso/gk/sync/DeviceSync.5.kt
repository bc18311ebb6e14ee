package app.iso.gk.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object DeviceSync {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    private var stopped = false

    @Volatile
    private var activeFolder: Pair<String, String>? = null

    private val main = Handler(Looper.getMainLooper())

    private fun sendRemoteRun(
        admitted: List<SyncRunRequest.Folder>,
        peerId: String,
        c: Context,
        done: (String?) -> Unit,
    ) {
        val result = runCatching {
            val requested = admitted.map { it.id }
            // Re-reads the peer record and the folders it currently allows to run.
            fun snapshot() = run {
                guard()
                val peer = store.readPeer(peerId)
                check(SyncPeerControl.enabled(peer)) { "Sync with this device is off" }
                val allowed = SyncRunnableFolders.ids(peer, requested).toSet()
                val folders = SyncFolders.list(peer).filter { folder ->
                    folder.received && allowed.contains(folder.id)
                }
                val peerInfo = peer.getJSONObject("peer")
                SyncRemoteRunDelivery.Snapshot(
                    peer,
                    peerInfo.getString("key"),
                    folders.map(::runRequestTarget),
                    folders.map { folder -> SyncTransport.folderRoute(c, peerInfo, folder) },
                )
            }
            // The admitted folders are revalidated against the peer's current state before any
            // connection is opened.
            val snapshot = snapshot()
            SyncRunRequest.revalidateRemote(admitted, snapshot.folders)
            val remoteRoute = SyncConnectionRoute.localRequestRoute(snapshot.routes)
            val channel = if (remoteRoute != null) {
                var revealed = false
                try {
                    val request = {
                        remoteRunRequest(admitted, snapshot, { revealed = true }, peerId, requested, c)
                    }
                    // Parsing a string copy keeps the added _folderTransport out of snapshot.peer.
                    val target = JSONObject(snapshot.peer.getJSONObject("peer").toString())
                        .put("_folderTransport", remoteRoute)
                    val accepted = connect(target) { wire, _ ->
                        rpc(wire, JSONObject(request())).optBoolean("runAccepted")
                    }
                    check(accepted) {
                        "Update obvoTo on the Cloud device to run from this phone"
                    }
                    SyncRemoteRunDelivery.Channel.DIRECT
                } catch (cause: Exception) {
                    // Once remoteRunRequest has reported the request revealed, a failure is
                    // rethrown and never falls back to the queue, as are cancellation and
                    // compatibility errors.
                    if (
                        cause is CancellationException ||
                        cause is SyncTransferCompatibilityException ||
                        revealed
                    ) throw cause
                    // A SecurityException is never retried, even when its message would pass
                    // syncConnectionRetryable.
                    val retryable = cause !is SecurityException && (
                        cause is SocketException ||
                            cause is SocketTimeoutException ||
                            cause is EOFException ||
                            syncConnectionRetryable(cause.message ?: "")
                        )
                    if (!retryable || !SyncPush.authorized(c)) throw cause
                    // The direct route failed before the request was revealed; queue it instead.
                    val current = snapshot()
                    SyncPush.enqueueRunRequests(
                        c,
                        current.peer,
                        listOf(SyncRemoteRunDelivery.revalidate(admitted, snapshot, current)),
                    )
                    SyncRemoteRunDelivery.Channel.QUEUED
                }
            } else {
                check(SyncPush.authorized(c)) {
                    "Authorize Internet Sync to run these folders"
                }
                val current = snapshot()
                SyncPush.enqueueRunRequests(
                    c,
                    current.peer,
                    listOf(SyncRemoteRunDelivery.revalidate(admitted, snapshot, current)),
                )
                SyncRemoteRunDelivery.Channel.QUEUED
            }
            channel
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            SyncDiagnostics.event("remote.run_request_failed", cause = error)
        }
        // done always runs on the main thread, with null on success.
        main.post { requestRemoteRunDone(done, error) }
    }

    private fun requestRemoteRunDone(done: (String?) -> Unit, error: Throwable?) {
        // An error without a message still reports text, so null means only success.
        done(error?.let { it.message ?: "Sync request could not be sent" })
    }

    fun preview(
        c: Context,
        folderId: String? = null,
        peerId: String = SyncPeers.selected(config(c)),
        shouldStart: () -> Boolean = { true },
        done: (List<SyncPlan.Action>?, String?) -> Unit,
    ) {
        // Called on the main thread, preview re-enters itself on the worker, and any exception
        // there reaches done on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            worker.execute {
                runCatching { preview(c, folderId, peerId, shouldStart, done) }
                    .exceptionOrNull()?.let { error ->
                        main.post { done(null, error.message) }
                    }
            }
            return
        }
        // shouldStart is checked on the worker, after the thread hop.
        if (!shouldStart()) return
        check(folderAccessAllowed) { "Free sync supports one device and one folder pair. Upgrade to Pro for more." }
        init(c)
        stopped = false
        runCatching {
            claimTransfer(
                peerId,
                "A sync is already running; wait or stop it first",
                folderId ?: store.readPeer(peerId).let { peer ->
                    SyncFolders.list(peer).firstOrNull()?.id.orEmpty()
                },
            )
        }.onFailure {
            // A claimTransfer failure reports through done on the worker thread, not through main.
            done(null, it.message)
            return
        }
        SyncActivity.update(
            SyncActivity.State(
                active = true, cancelling = false, phase = "Checking both folders",
                name = activeFolder?.second ?: "", peerId = peerId,
            ),
        )
        // The worker is single-threaded, so runPreview starts only after this call returns;
        // previews run one at a time.
        worker.execute { runPreview(shouldStart, peerId, c, folderId, done) }
    }
}
