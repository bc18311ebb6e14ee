package app.iso.gk.sync

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File
import java.util.Base64

/**
 * The sync configuration: one JSON root (global settings, the selected peer's fields at top level,
 * the other peers under "peers"; see SyncPeers), kept in memory once loaded and written through an
 * AtomicFile after every change. Every instance shares the same root, so a store opened elsewhere
 * (StorageLayoutMigration) sees and makes the same edits as DeviceSync.store.
 */
class SyncStore(c: Context) {
    private val file = AtomicFile(File(c.applicationContext.noBackupFilesDir, "sync-config.json"))

    private fun root(): JSONObject = synchronized(lock) {
        cached ?: (if (file.baseFile.exists()) JSONObject(String(file.readFully())) else JSONObject()).also {
            // A config saved before the per-peer sync switch existed is migrated once on load.
            if (SyncPeerControl.migrate(it)) write(it)
            cached = it
        }
    }

    private fun write(root: JSONObject) {
        val out = file.startWrite()
        try {
            out.write(root.toString().toByteArray())
            file.finishWrite(out)
        } catch (t: Throwable) {
            file.failWrite(out)
            throw t
        }
    }

    private fun copy(root: JSONObject) = JSONObject(root.toString())

    /** Applies [change] to a copy of the root; the copy replaces the root only once it is saved. */
    fun update(change: (JSONObject) -> Unit) = synchronized(lock) {
        val next = copy(root())
        change(next)
        write(next)
        cached = next
        revision++
    }

    fun updatePeer(id: String, change: (JSONObject) -> Unit) = update { SyncPeers.update(it, id, change) }

    /** Edits the peer's connection record ("peer": key, endpoints, port, profile flags). */
    fun updatePeerMetadata(id: String, change: (JSONObject) -> Unit) = updatePeer(id) { change(it.getJSONObject("peer")) }

    fun readUi(): JSONObject = synchronized(lock) { copy(root()) }

    fun settings(): JSONObject = readUi().apply { remove("peers") }

    fun readPeer(id: String): JSONObject = synchronized(lock) { SyncPeers.view(root(), id) }

    fun readPeerUi(id: String): JSONObject = readPeer(id)

    fun connection(id: String): JSONObject = readPeer(id)

    fun <T> inspectUi(read: (JSONObject) -> T): T = synchronized(lock) { read(root()) }

    fun ready(): Boolean = cached != null

    fun revision(): Long = synchronized(lock) { root(); revision }

    // A missing "syncEnabled" counts as enabled.
    fun enabled(): Boolean = readUi().optBoolean("syncEnabled", true)

    fun peerEnabled(id: String): Boolean = SyncPeerControl.enabled(readPeer(id))

    fun hasPeers(): Boolean = inspectUi { SyncPeers.ids(it).isNotEmpty() }

    fun freeRunAllowed(): Boolean = inspectUi { SyncLimits.canRun(it, false) }

    fun schedule(): AutoSchedule = inspectUi { AutoSchedule.from(it) }

    /** A schedule stays current until its earliest Cloud-change expiry passes. */
    fun currentSchedule(schedule: AutoSchedule): Boolean = System.currentTimeMillis() < schedule.validUntil

    companion object {
        private val lock = Any()
        @Volatile private var cached: JSONObject? = null
        private var revision = 0L

        fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)
    }
}
