/*
 * Serves Bluetooth sync connections as a SyncTransport.Listener. It takes sockets already waiting
 * in the shared incoming queue first, and otherwise waits up to one second on the server socket.
 * Closing clears the shared open flag and closes queued sockets under the queue's lock, then
 * closes the LE listener and the server socket.
 */
package app.iso.gk.sync

import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

private class SyncBluetoothListener(private val incoming: ArrayBlockingQueue<BluetoothSocket>, private val serverSocket: BluetoothServerSocket, private val context: Context, private val leListener: SyncBluetoothLeListener?, private val open: AtomicBoolean) : SyncTransport.Listener {
    @Volatile
    private var closed = false

    override val isClosed: Boolean
        get() = closed

    override fun accept(): Socket = try {
        SyncTransport.BluetoothStream(incoming.poll() ?: serverSocket.accept(1_000))
    } catch (error: IOException) {
        // Failures after close, or while the adapter is off, propagate unchanged; any other I/O
        // error is reported as a timeout.
        if (isClosed || !SyncTransport.adapter(context).isEnabled) throw error
        throw SocketTimeoutException("Bluetooth accept timed out").apply { initCause(error) }
    }

    override fun close() {
        closed = true
        synchronized(incoming) {
            open.set(false)
            // Polls until the queue is empty, closing each socket it removes.
            while (true) incoming.poll()?.close() ?: break
        }
        leListener?.close()
        serverSocket.close()
    }
}
