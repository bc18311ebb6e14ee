package app.iso.gk.sync

import android.app.Application
import android.content.Context
import java.io.File
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

object DeviceSync {

    data class Prepared(
        val actions: List<SyncPlan.Action>,
        val peer: JSONObject,
        val root: String,
        val mode: SyncPlan.Mode,
        val options: SyncOptions,
        val folderId: String,
        val remoteId: String,
        val comparedLocal: Map<String, SyncPlan.Entry>,
        val comparedRemote: Map<String, SyncPlan.Entry>,
        val policy: SyncQueuedRun.Policy,
    )

    private lateinit var app: Application
    private var prepared: Prepared? = null

    @Volatile
    private var listener: SyncTransport.Listener? = null

    @Volatile
    private var quickTapStop: (() -> Unit)? = null

    @Volatile
    private var connection: Socket? = null

    @Volatile
    private var stopped = false

    private val busy = AtomicBoolean(false)

    // Sends the entries over an open wire once the receiver has answered with its welcome.
    private fun quickSendBody(
        peer: JSONObject,
        entries: List<SyncPlan.Entry>,
        total: Long,
        name: String?,
        token: String,
        root: Ref.ObjectRef<File?>,
        peerId: String,
        local: SyncFolder,
        completedBytes: Ref.LongRef,
        w: SyncWire,
        welcome: SyncTransferWelcome,
    ): JSONObject {
        val flags = SyncCategories.readFlags(peer.optJSONObject("_syncCategories"))
        if (!flags.enabled("quickshare")) error("Quick Share is off on the receiving device")
        // Album folders travel as relative paths, which the receiver has to support.
        if (entries.any { it.path.contains("/") } && !peer.optBoolean("_quickAlbums")) {
            error("Update obvoTo on the receiving device to share albums as folders")
        }
        if (!welcome.quickSend) error("Update obvoTo on the receiving device to use Quick Send")
        // The receiver is told the file count and byte total before any file is sent.
        rpc(
            w,
            JSONObject().put("op", "begin").put("total", entries.size).put("totalBytes", total)
                .put("files", JSONArray().apply {
                    entries.forEach { put(JSONObject().put("name", it.path).put("size", it.size)) }
                }),
        )
        // Throws if no name was given.
        SyncRunBanners.started("Quick Send", name!!, true)
        fun request(entry: SyncPlan.Entry, op: String, index: Int): JSONObject = JSONObject()
            .put("op", op).put("path", entry.path).put("hash", entry.hash).put("size", entry.size)
            .put("total", entries.size).put("totalBytes", total)
            .put("completed", index).put("completedBytes", completedBytes.element)

        entries.forEachIndexed { index, entry ->
            QuickShareTransfers.thumbnail(
                app,
                token,
                entry.path,
                File(root.element, entry.path),
            )
            // Re-check pairing and the Quick Share setting before each file.
            SyncUnpair.requireActive(store.readPeer(peerId), peerId)
            if (!SyncCategories.enabled(store.readPeer(peerId), "quickshare")) {
                error("Quick Share is off for this device")
            }
            // Ask the receiver where to resume this file.
            val progress = rpc(w, request(entry, "offset", index))
            // The receiver's resume point must lie within the file; an offset equal to the size
            // skips the write loop and goes straight to commit.
            var offset = progress.getLong("offset").also { require(it in 0..entry.size) }
            val preferred = welcome.chunkLimit()
            // For example, with size 10, resume offset 4 and a chunk limit of 3, chunks are
            // written at offsets 4 and 7, ending at 10.
            while (offset < entry.size) {
                val bytes = local.read(entry.path, offset, preferred)
                // An empty read would never advance the offset, so it is treated as a failure
                // rather than allowed to loop forever.
                check(bytes.isNotEmpty())
                rpc(w, request(entry, "write", index).put("offset", offset).put("bytes", SyncStore.encode(bytes)))
                offset += bytes.size
                QuickShareTransfers.progress(app, token, entry.path, entry.size, offset)
                SyncActivity.update(
                    SyncActivity.State(
                        true,
                        false,
                        "Sending · ${entry.path}",
                        index,
                        entries.size,
                        null,
                        completedBytes.element + offset,
                        total,
                        peerId = peerId,
                        sending = true,
                    ),
                    true,
                )
            }
            rpc(w, request(entry, "commit", index))
            QuickShareTransfers.progress(app, token, entry.path, entry.size, entry.size, true)
            // The file's bytes count toward the total only after commit, so progress during writes
            // is shown as completedBytes plus the current offset.
            completedBytes.element += entry.size
            SyncActivity.update(
                SyncActivity.State(
                    true,
                    false,
                    "Verified ${index + 1} / ${entries.size}",
                    index + 1,
                    entries.size,
                    null,
                    completedBytes.element,
                    total,
                    peerId = peerId,
                    sending = true,
                ),
            )
        }
        return rpc(w, JSONObject().put("op", "finish").put("changes", entries.size))
    }

    /**
     * Falls back to a generic message when the error carries none.
     */
    private fun quickSendFailed(done: (String) -> Unit, thrown: Throwable) =
        done(thrown.message ?: "Could not send")

    fun stop(notify: Boolean = true) {
        SyncAutoRun.disarm()
        quickTapStop?.invoke(); QuickTapTransfer.stop()
        SyncScheduleJobService.cancelRequested()
        SyncRunQueue.cancel()
        SyncLanDiscovery.stop()
        SyncDiagnostics.event("stop.requested", mapOf("active" to busy.get()))
        // The stopped flag is set before the connection and listener are closed.
        SyncPairing.stop(); stopped = true; runCatching { connection?.close() }; runCatching { listener?.close() }
        listener = null; prepared = null
        // With notify false, shutdown is silent and no end state is posted.
        if (notify) { tell("Stopped · completed files retained"); SyncActivity.end("Stopped · completed files retained") }
    }

    fun unpair(c: Context, id: String = SyncPeers.selected(config(c))) {
        init(c)
        SyncUnpair.begin(c, id)
        // Drops any plan prepared before unpairing so it cannot be run afterwards.
        prepared = null
    }

}
