/*
 * Keeps track of accepted peer sockets and runs each one's handler on a fixed pool of daemon
 * threads. accept registers the socket and logs diagnostics, then submits a task that removes and
 * closes the socket once the handler returns or throws. When the workers and queue are full, the
 * socket is removed and closed on the caller's thread. close interrupts the workers and closes
 * whatever sockets remain.
 */
package app.iso.gk.sync

import java.io.Closeable
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Thread-safe, bounded ownership of accepted sockets. */
class SyncConnections : Closeable {
    // Twelve workers with a four-slot queue; connections beyond that are
    // rejected and closed.
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val workers = ThreadPoolExecutor(
        12,
        12,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
        ThreadFactory { runnable ->
            Thread(runnable, "sync-peer-connection").apply { isDaemon = true }
        }
    )

    /**
     * Counts registered sockets, including those still waiting in the queue, not only the ones
     * with running handlers.
     */
    val activeCount: Int
        get() = sockets.size

    @Throws(IOException::class)
    fun accept(socket: Socket, handle: (Socket) -> Unit) {
        // The socket is registered before submission, so activeCount and close can see it while it
        // waits in the queue.
        sockets.add(socket)
        SyncDiagnostics.event(
            "connection.accepted",
            mapOf(
                "active" to sockets.size,
                "workers" to workers.activeCount,
                "queued" to workers.queue.size
            )
        )
        try {
            workers.execute {
                try {
                    handle(socket)
                } finally {
                    sockets.remove(socket)
                    // Close failures are ignored here so they cannot replace an exception thrown
                    // by the handler.
                    runCatching { socket.close() }
                }
            }
        } catch (error: RejectedExecutionException) {
            SyncDiagnostics.event(
                "connection.capacity_rejected",
                mapOf(
                    "active" to sockets.size,
                    "workers" to workers.activeCount,
                    "queued" to workers.queue.size
                ),
                error
            )
            sockets.remove(socket)
            // Unlike the worker path, a close failure here propagates as the declared IOException.
            socket.close()
        }
    }

    override fun close() {
        // shutdownNow drops queued tasks, whose finally blocks never run, so the sweep below
        // closes their sockets.
        workers.shutdownNow()
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
    }
}
