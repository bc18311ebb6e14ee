/*
 * Binds to IsolatedDocumentService, in its own isolated instance on Android Q and later, and
 * trades Messenger messages with it to render a page or extract word text. Each request waits for
 * the connection latch, takes a fresh id under stateLock, sends a read-only file descriptor, then
 * blocks on a one-slot queue. The main-looper handler fills that queue with the reply. Death,
 * disconnect or close put an error bundle in the queue, which wakes a waiting caller with an
 * IOException.
 */
package app.iso.gk.ui.viewer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import androidx.core.os.BundleCompat
import app.iso.gk.BuildConfig
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class IsolatedDocumentSession(context: Context) : AutoCloseable {
    data class Page(
        val bitmap: Bitmap,
        val count: Int,
        val index: Int,
        val uid: Int,
        val pid: Int,
        val readOnly: Boolean,
        val privateDenied: Boolean
    )

    private val context = context.applicationContext
    private val ready = CountDownLatch(1)
    /**
     * Holds one slot, so at most one reply waits at a time. If a second offer fails, the handler
     * recycles that reply's bitmap.
     */
    private val results = ArrayBlockingQueue<Bundle>(1)
    private val stateLock = Any()
    private val callbacks = Messenger(Handler(Looper.getMainLooper()) { message ->
        val data = message.data
        // Without this class loader the Bitmap parcelable in the reply could not be read from the
        // Bundle.
        data.classLoader = Bitmap::class.java.classLoader
        // Replies for a closed session or a stale request are dropped and their bitmap freed.
        if (closed || message.arg1 != activeRequestId || !results.offer(data)) {
            BundleCompat.getParcelable(data, "bitmap", Bitmap::class.java)?.recycle()
        }
        true
    })
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            remote = Messenger(service)
            // A failed link is ignored; the disconnect callbacks below still report the loss.
            runCatching { service.linkToDeath({ dead() }, 0) }
            ready.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            remote = null
            dead()
        }

        override fun onBindingDied(name: ComponentName) {
            remote = null
            dead()
        }

        // The service gave no binder. Releasing the latch here lets request fail at once as
        // unavailable instead of waiting eight seconds.
        override fun onNullBinding(name: ComponentName) {
            dead()
        }
    }
    @Volatile private var remote: Messenger? = null
    @Volatile private var closed = false
    private val bound = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // A distinct instance name gives every session its own service instance.
        val sessionId = UUID.randomUUID().toString().replace("-", "")
        this.context.bindIsolatedService(
            Intent(this.context, IsolatedDocumentService::class.java),
            Context.BIND_AUTO_CREATE,
            "document$sessionId",
            this.context.mainExecutor,
            connection
        )
    } else {
        @Suppress("DEPRECATION")
        this.context.bindService(
            Intent(this.context, IsolatedDocumentService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    init {
        // A failed bind surfaces as an exception from the constructor.
        if (!bound) throw IOException("Document renderer unavailable")
    }

    @Synchronized
    fun render(
        file: File,
        page: Int,
        width: Int,
        qaFault: String? = null,
        qaPrivatePath: String? = null
    ): Page {
        val arguments = Bundle().apply {
            putInt("page", page)
            putInt("width", width)
            // The QA keys reach the service only in debug builds.
            if (BuildConfig.DEBUG) {
                putString("qaFault", qaFault)
                putString("qaPrivatePath", qaPrivatePath)
            }
        }
        val result = request(file, arguments)
        val bitmap = BundleCompat.getParcelable(result, "bitmap", Bitmap::class.java)
            ?: throw IOException("Missing rendered page")
        // Sizes outside the accepted range are refused: a width of 2049 or a height of 0 recycles
        // the bitmap and throws.
        if (bitmap.width !in 1..2048 ||
            bitmap.height !in 1..4096 ||
            result.getInt("count") <= 0
        ) {
            bitmap.recycle()
            throw IOException("Invalid rendered page")
        }
        return Page(
            bitmap = bitmap,
            count = result.getInt("count"),
            index = result.getInt("page"),
            uid = result.getInt("uid"),
            pid = result.getInt("pid"),
            readOnly = result.getBoolean("readOnly"),
            privateDenied = result.getBoolean("privateDenied")
        )
    }

    @Synchronized
    fun word(file: File): LocalDocumentReader.Preview {
        val result = request(file, Bundle().apply { putString("kind", "word") })
        val text = result.getString("text") ?: throw IOException("Missing document text")
        // Too long a text throws IllegalArgumentException, not IOException.
        require(text.length <= 300000)
        return LocalDocumentReader.Preview(
            text = text,
            word = true,
            truncated = result.getBoolean("truncated")
        )
    }

    private fun request(file: File, arguments: Bundle): Bundle {
        if (closed) throw IOException("Document closed")
        // If the service has not connected within eight seconds, the whole session is closed.
        if (!ready.await(8, TimeUnit.SECONDS)) {
            close()
            throw IOException("Document renderer did not start")
        }
        val service = remote ?: throw IOException("Document renderer unavailable")
        val requestId: Int
        synchronized(stateLock) {
            if (closed) throw IOException("Document closed")
            // Clearing the queue and raising the id means a late reply to an earlier request
            // carries an old arg1, and the handler discards it.
            results.clear()
            requestId = ++sequence
            activeRequestId = requestId
        }
        // use closes the local descriptor as soon as send returns.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            service.send(Message.obtain().apply {
                arg1 = requestId
                replyTo = callbacks
                data = Bundle(arguments).apply { putParcelable("document", descriptor) }
            })
        }
        // A reply that takes longer than eighteen seconds closes the session, so later calls fail
        // with "Document closed".
        val result = results.poll(18, TimeUnit.SECONDS)
        if (result == null) {
            close()
            throw IOException("Document rendering timed out")
        }
        // An error string, from the service or from dead, becomes the IOException message.
        result.getString("error")?.let { throw IOException(it) }
        return result
    }

    override fun close() {
        synchronized(stateLock) {
            if (closed) return
            closed = true
            // No reply can match -1, and a reply already queued has its bitmap freed here.
            activeRequestId = -1
            results.poll()?.let { BundleCompat.getParcelable(it, "bitmap", Bitmap::class.java)?.recycle() }
            // close is not synchronized, so another thread can call it while render is blocked;
            // the error bundle wakes that thread.
            dead()
        }
        if (bound) runCatching { context.unbindService(connection) }
    }

    @Volatile private var activeRequestId = 0
    /**
     * Read and written only under stateLock.
     */
    private var sequence = 0

    /**
     * Counting down also releases any caller still waiting for the connection.
     */
    private fun dead() {
        ready.countDown()
        results.offer(Bundle().apply {
            putString("error", "The document renderer stopped. Please reopen the file.")
        })
    }
}
