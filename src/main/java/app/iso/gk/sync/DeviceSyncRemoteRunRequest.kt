package app.iso.gk.sync

import android.content.Context

internal class DeviceSyncRemoteRunRequest(
    private val admitted: List<SyncRemoteRunDelivery.Permit>,
    private val initial: SyncRemoteRunDelivery.Snapshot<Any?>,
    private val sending: () -> Unit,
    private val sync: DeviceSync,
    private val peerId: String,
    private val ids: List<String>,
    private val context: Context
) : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> {
        // Re-read the peer and compare its current folders against the initial snapshot
        sync.guard()
        val peerRecord = sync.store.readPeer(peerId)
        // The peer may have been turned off after admission, so this fails before anything is
        // sent.
        if (!SyncPeerControl.enabled(peerRecord)) {
            throw IllegalStateException("Sync with this device is off")
        }
        val selectedIds = SyncRunnableFolders.ids(peerRecord, ids).toSet()
        // Only received folders that are still selected count, so dropped folders leave the
        // current snapshot.
        val folders = SyncFolders.list(peerRecord).filter { it.received && selectedIds.contains(it.id) }
        val peer = peerRecord.getJSONObject("peer")
        val current = SyncRemoteRunDelivery.Snapshot(
            peerRecord,
            peer.getString("key"),
            folders.map(::runRequestTarget),
            folders.map { SyncTransport.folderRoute(context, peer, it) }
        )
        val fresh = SyncRemoteRunDelivery.revalidate(
            admitted,
            initial,
            current
        )
        // This runs only after revalidate returns, and the request uses the revalidated targetIds,
        // not ids.
        sending()
        return SyncFolderControl.runRequest(
            fresh.targetIds
        )
    }
}
