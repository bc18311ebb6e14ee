/*
 * Records sync events as single-line text entries and appends them to a size-capped journal in the
 * app's files directory. A one-thread executor does the writes, so callers never block on disk
 * I/O. When the writer's queue is full, records are counted as dropped and that count is attached
 * to the next event. Nothing is recorded until init runs. Paths and peer or folder ids are logged
 * only as short SHA-256 prefixes. Byte and progress reports are throttled to one every five
 * seconds, except for completion and inactive states.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.Process
import android.os.SystemClock
import app.iso.gk.BuildConfig
import app.iso.gk.utils.DiagnosticJournal
import app.iso.gk.utils.diagnosticStack
import java.io.EOFException
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.AEADBadTagException

/** Writes throttled sync diagnostics to a local journal on a single background thread. */
internal object SyncDiagnostics {
    /**
     * Set once by init; event reads it without locking, so it must be volatile.
     */
    @Volatile private var journal: DiagnosticJournal? = null
    @Volatile private var directory: File? = null
    private var lastBytes = 0L
    private var lastProgress = 0L
    private val dropped = AtomicInteger()
    /**
     * One worker thread draining a FIFO queue of up to 128 tasks keeps journal appends in
     * submission order.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(128),
        { r -> Thread(r, "obvoTo-SyncDiagnostics").apply { isDaemon = true } },
        // Records rejected by a full queue are counted and reported with the next event.
        { _, _ -> dropped.incrementAndGet() }
    )

    @Synchronized
    fun init(c: Context) {
        // Makes repeated init calls no-ops, so a single journal ever exists.
        if (journal != null) return
        val d = File(c.applicationContext.filesDir, "sync-diagnostics")
        directory = d
        journal = DiagnosticJournal(d, 4 * 1024 * 1024L)
        event("process.start", mapOf("version" to 78, "debug" to BuildConfig.DEBUG, "user" to Process.myUserHandle().hashCode()))
    }

    internal val enabled: Boolean get() = journal != null

    /**
     * Gives a stable 16-hex-character tag made from the first 8 bytes of the SHA-256 digest, so
     * the same path or id can be matched across entries without being logged.
     */
    fun ref(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .take(8)
        .joinToString("") { "%02x".format(it) }

    /**
     * Checks run in order and the first match wins. For example, a SocketException whose message
     * contains "permission" maps to "permission", because the socket check comes last.
     */
    fun reason(t: Throwable): String {
        val message = t.message.orEmpty().lowercase()
        return when {
            t is AEADBadTagException -> "authentication"
            t is ConnectException -> "connection_refused"
            t is NoRouteToHostException -> "no_route"
            t is SocketTimeoutException -> "timeout"
            t is EOFException -> "peer_closed"
            message.contains("storage") || message.contains("space") -> "storage"
            message.contains("changed") -> "concurrent_change"
            message.contains("verification") -> "verification"
            message.contains("stopped") || t is CancellationException -> "cancelled"
            message.contains("deletion") || message.contains("permission") || t is SecurityException -> "permission"
            message.contains("already running") -> "busy"
            t is SocketException -> "socket"
            else -> "other"
        }
    }

    /** Never pass file names, paths, notification text, stack messages, keys or identifiers. */
    fun event(name: String, fields: Map<String, Any?> = emptyMap(), error: Throwable? = null) {
        // Before init, events are silently discarded.
        val journal = journal ?: return
        val entry = buildString {
            append("time=").append(System.currentTimeMillis())
            append(" elapsed=").append(SystemClock.elapsedRealtime())
            append(" pid=").append(Process.myPid())
            append(" event=").append(name)
            fields.forEach { (key, value) ->
                append(' ').append(key).append('=').append("$value".take(100).replace('\n', ' '))
            }
            // Reads and resets the dropped counter atomically, so each rejected record is reported
            // at most once.
            val skipped = dropped.getAndSet(0)
            if (skipped > 0) append(" dropped=").append(skipped)
            error?.let {
                append(" reason=").append(reason(it)).append('\n').append(it.diagnosticStack())
            }
        }
        // Failures inside the append are swallowed so a write error cannot kill the worker thread.
        writer.execute { runCatching { journal.append(entry) } }
    }

    @Synchronized
    fun bytes(path: String, offset: Long, size: Long, freeBytes: Long) {
        val now = SystemClock.elapsedRealtime()
        // Skips calls within 5 s of the last logged one unless the transfer has reached its end.
        // For example, offset 10 with size 100 at 3 s is skipped, while offset 100 with size 100
        // is always logged.
        if (now - lastBytes < 5_000 && offset < size) return
        lastBytes = now
        event("receiver.bytes", mapOf("path" to ref(path), "offset" to offset, "size" to size, "freeBytes" to freeBytes))
    }

    @Synchronized
    fun progress(state: SyncActivity.State) {
        val now = SystemClock.elapsedRealtime()
        // Inactive states always pass, so the end of a sync is never throttled away.
        if (state.active && now - lastProgress < 5_000) return
        lastProgress = now
        event("progress", mapOf(
            "active" to state.active,
            "incoming" to state.incoming,
            "verified" to state.completed,
            "total" to state.total,
            "bytes" to state.bytes,
            "totalBytes" to state.totalBytes,
            "complete" to state.complete,
            "peer" to ref(state.peerId),
            "folder" to ref(state.folderId),
        ) + (state.folderBatch?.fields() ?: emptyMap()))
    }

    /**
     * The empty task finishes only after every earlier queued write, because the single worker
     * runs tasks in order. A timeout or rejection is ignored and the files are listed anyway.
     */
    fun exportFiles(): List<File> {
        // Waits briefly for queued records to be written before listing the journal files.
        runCatching { writer.submit(Runnable { }).get(3, TimeUnit.SECONDS) }
        return directory?.listFiles()?.filter { it.isFile }.orEmpty()
    }
}
