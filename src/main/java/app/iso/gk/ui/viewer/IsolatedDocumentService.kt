/*
 * Renders a document received as a file descriptor over a Messenger and replies with either
 * extracted Word text or one PDF page as a bitmap. Each request is taken on the main looper,
 * guarded by a 15-second watchdog that kills this process, and handed to a single worker thread
 * that runs render. render replies with the caller's request id in arg1, carrying either results
 * or a fixed error string. It then closes the descriptor and cancels that request's watchdog.
 * Destroying the service also kills the process.
 */
package app.iso.gk.ui.viewer

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import androidx.core.os.BundleCompat
import app.iso.gk.BuildConfig
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors
import org.apache.poi.hwpf.extractor.WordExtractor

class IsolatedDocumentService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * With one thread, requests render one at a time in arrival order, and a request still waiting
     * in the queue already has its watchdog counting down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val client = msg.replyTo
        val args = msg.data.apply { classLoader = ParcelFileDescriptor::class.java.classLoader }
        val fd = BundleCompat.getParcelable(args, "document", ParcelFileDescriptor::class.java)
        // A request missing either a reply target or a document gets no reply, but a descriptor
        // that did arrive is still closed.
        if (client != null && fd != null) {
            val requestId = msg.arg1
            // Watchdog: the whole process is killed if rendering does not finish in time.
            val kill = Runnable { Process.killProcess(Process.myPid()) }
            main.postDelayed(kill, 15_000L)
            worker.execute { render(args, fd, client, requestId, kill) }
        } else fd?.close()
        true
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder

    private fun render(
        args: Bundle,
        fd: ParcelFileDescriptor,
        client: Messenger,
        requestId: Int,
        kill: Runnable,
    ) {
        // Declared outside the try so that finally can recycle it, both after a successful reply
        // and after a failure.
        var bitmap: Bitmap? = null
        try {
            // Debug-only fault injection for testing the isolation.
            if (BuildConfig.DEBUG) {
                when (args.getString("qaFault")) {
                    "death" -> Process.killProcess(Process.myPid())
                    "hang" -> while (true) SystemClock.sleep(1_000L)
                }
            }
            // If the check fails, check throws and the client receives only the generic error
            // reply.
            check(ReadOnlyDocumentDescriptor.check(fd.fileDescriptor)) { "Read-only document required" }
            val reply = Bundle()
            if (args.getString("kind") == "word") {
                ParcelFileDescriptor.AutoCloseInputStream(fd).use { input ->
                    val raw = ByteArrayOutputStream().also { BoundedDocumentCopy.copy(input, it, 16_777_216L) }
                    WordExtractor(ByteArrayInputStream(raw.toByteArray())).use { extractor ->
                        val text = extractor.text.replace('\u0007', '\t')
                        // At most 300,000 characters are sent, and the flag below tells the client
                        // whether more text existed.
                        reply.putString("text", text.take(300_000))
                        reply.putBoolean("truncated", text.length > 300_000)
                    }
                }
            } else {
                PdfRenderer(fd).use { renderer ->
                    require(renderer.pageCount > 0) { "Empty PDF" }
                    // Out-of-range page numbers are clamped, so asking for page 9 of a 3-page PDF
                    // renders index 2.
                    val pageIndex = args.getInt("page").coerceIn(0, renderer.pageCount - 1)
                    renderer.openPage(pageIndex).use { page ->
                        require(page.width > 0 && page.height > 0) { "Invalid PDF page size" }
                        val width = args.getInt("width", 1024).coerceIn(1, 2_048)
                        // The scale fits the requested width while capping the height at 4096. For
                        // example, a 612x792 page at width 1024 gives scale min(1.673, 5.17) ≈
                        // 1.673 and a 1024x1325 bitmap.
                        val scale = minOf(width.toFloat() / page.width, 4_096f / page.height)
                        bitmap = Bitmap.createBitmap((page.width * scale).toInt().coerceIn(1, 2_048), (page.height * scale).toInt().coerceIn(1, 4_096), Bitmap.Config.ARGB_8888)
                        // A new ARGB_8888 bitmap starts fully transparent, so this fill gives
                        // unpainted PDF areas a white background.
                        bitmap!!.eraseColor(Color.WHITE)
                        page.render(bitmap!!, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                    reply.putParcelable("bitmap", bitmap)
                    reply.putInt("count", renderer.pageCount)
                    reply.putInt("page", pageIndex)
                    reply.putBoolean("readOnly", true)
                    // Debug-only probe: reports whether a private file is unreadable from this process.
                    if (BuildConfig.DEBUG) {
                        args.getString("qaPrivatePath")?.let { secret ->
                            reply.putBoolean("privateDenied", runCatching { FileInputStream(File(secret)).use { it.read() } }.isFailure)
                        }
                    }
                    reply.putInt("uid", Process.myUid())
                    reply.putInt("pid", Process.myPid())
                }
            }
            client.send(Message.obtain().apply {
                arg1 = requestId
                data = reply
            })
        } catch (e: Exception) {
            // Any failure yields the same generic message, and if even that send fails the error
            // is ignored.
            runCatching {
                client.send(Message.obtain().apply {
                    arg1 = requestId
                    data = Bundle().apply { putString("error", "This document could not be rendered safely.") }
                })
            }
        } finally {
            runCatching { fd.close() }
            bitmap?.recycle()
            // Cancels only this request's watchdog, so the process survives a render that finished
            // in time.
            main.removeCallbacks(kill)
        }
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
        // The process is killed only after the normal service teardown has run.
        Process.killProcess(Process.myPid())
    }
}
