/*
 * Adapts a message-based transport to the Socket stream API. Subclasses push each received chunk
 * through received and supply sendBytes and closeTransport. Reads drain a queue of chunks and wait
 * up to the SO timeout; writes collect in a buffer until flush sends them in 16,384-byte pieces.
 * close runs only once and wakes a blocked reader with an empty chunk.
 */
package app.iso.gk.sync

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

internal abstract class SyncBufferedSocket : Socket() {
    private val closed = AtomicBoolean(false)
    private val incoming = ArrayBlockingQueue<ByteArray>(128)
    private val pending = ByteArrayOutputStream()
    /**
     * The chunk being read and the position in it are not synchronized, so the input stream
     * expects a single reading thread.
     */
    private var frame = ByteArray(0)
    private var offset = 0
    /**
     * This is how many milliseconds a read waits for a chunk; 0 waits forever.
     */
    @Volatile private var timeout = 30_000

    protected abstract fun sendBytes(bytes: ByteArray)
    protected abstract fun closeTransport()

    protected fun received(bytes: ByteArray) {
        if (closed.get()) return
        // A chunk over 131,072 bytes, or one arriving while 128 chunks are already queued, closes
        // the socket instead of being dropped alone.
        if (bytes.size > 131_072 || !incoming.offer(bytes)) close()
    }

    override fun setSoTimeout(value: Int) {
        require(value >= 0)
        timeout = value
    }

    override fun getSoTimeout() = timeout
    override fun isClosed() = closed.get()

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // The empty sentinel wakes a reader waiting in take or poll. If the queue is full the
        // offer fails, and the reader instead stops once the queue is drained.
        incoming.offer(ByteArray(0))
        closeTransport()
    }

    private val input = object : InputStream() {
        override fun read(): Int =
            ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            // The loop skips an empty chunk received while the socket is open instead of returning
            // 0 for it.
            while (offset == frame.size) {
                // Chunks queued before close are still delivered before end of stream.
                if (closed.get() && incoming.isEmpty()) return -1
                val next = if (timeout == 0) incoming.take() else
                    incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
                    ?: throw SocketTimeoutException("Peer response timed out")
                frame = next
                offset = 0
                // After close, an empty chunk is the sentinel, so the read ends with -1.
                if (frame.isEmpty() && closed.get()) return -1
            }
            // A read returns at most the rest of one chunk, so a 100-byte chunk read with len 64
            // yields 64 bytes, then 36.
            val count = min(len, frame.size - offset)
            System.arraycopy(frame, offset, b, off, count)
            offset += count
            return count
        }
    }

    override fun getInputStream(): InputStream = input

    private val output = object : OutputStream() {
        override fun write(b: Int) {
            requireOpenForWrite()
            pending.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            requireOpenForWrite()
            // Buffered output is capped at 0x200040 bytes, and going over throws
            // IllegalArgumentException.
            require(pending.size() + len <= 0x200040)
            pending.write(b, off, len)
        }

        override fun flush() {
            requireOpenForWrite()
            val bytes = pending.toByteArray()
            // The buffer is reset before sending, so if sendBytes throws, those bytes are dropped
            // and not sent again by the next flush.
            pending.reset()
            var cursor = 0
            while (cursor < bytes.size) {
                // For example, 40,000 bytes go out as 16,384, then 16,384, then 7,232.
                val end = min(cursor + 16_384, bytes.size)
                sendBytes(bytes.copyOfRange(cursor, end))
                cursor = end
            }
        }
    }

    override fun getOutputStream(): OutputStream = output

    private fun requireOpenForWrite() {
        if (closed.get()) throw SocketException("Sync connection closed")
    }
}
