/*
 * Adapts a plain ServerSocket to SyncTransport.Listener by forwarding accept, close and the closed
 * state directly.
 */
package app.iso.gk.sync

import java.net.ServerSocket

private class ServerSocketListener(private val server: ServerSocket) : SyncTransport.Listener {
    override fun accept() = server.accept()
    override fun close() = server.close()
    override val isClosed get() = server.isClosed
}
