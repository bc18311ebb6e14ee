/*
 * Keeps small JPEG previews keyed by a 64-character lowercase hex hash, on disk under the cache
 * directory and in a 16-entry memory cache. save checks the preview and writes it atomically.
 * prepare queues a background job that either reuses an existing disk preview or decodes the
 * source with Glide and passes the JPEG to save.
 */
package app.iso.gk.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.util.LruCache
import com.bumptech.glide.Glide
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object SyncFilePreview {
    /**
     * A single worker with a four-slot queue, so a burst of prepare calls beyond that is rejected
     * rather than queued.
     */
    private val executor =
        ThreadPoolExecutor(
            /* corePoolSize = */
            1,
            /* maximumPoolSize = */
            1,
            /* keepAliveTime = */
            10,
            /* unit = */
            TimeUnit.SECONDS,
            /* workQueue = */
            ArrayBlockingQueue(4),
        )
    /**
     * Holds hashes with a job queued or running, so each hash has at most one job at a time.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    /**
     * Filled only by save, so it lists hashes saved since the process started.
     */
    private val known = ConcurrentHashMap.newKeySet<String>()
    /**
     * sizeOf is not overridden, so the limit of 16 counts entries, not bytes.
     */
    private val ready =
        object : LruCache<String, ByteArray>(16) {
        }

    private fun valid(hash: String) = hash.matches(Regex("[0-9a-f]{64}"))

    fun known(hash: String) = hash in known

    fun file(c: Context, hash: String) =
        File(c.cacheDir, "sync-previews/$hash.jpg").takeIf { valid(hash) && it.isFile }

    fun bytes(hash: String) = synchronized(ready) { ready[hash] }

    @Throws(IOException::class)
    fun save(c: Context, hash: String, bytes: ByteArray) {
        require(valid(hash) && bytes.size in 1..32 * 1024) { "Invalid file preview" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Decodes only the header to read the dimensions. Unreadable data leaves them
        // non-positive, which fails the check below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth in 1..256 && bounds.outHeight in 1..256) { "Invalid file preview dimensions" }
        val directory = File(c.cacheDir, "sync-previews").apply { mkdirs() }
        // AtomicFile writes go through a separate file, so a failed write leaves any earlier
        // preview in place.
        val target = AtomicFile(File(directory, "$hash.jpg"))
        val output = target.startWrite()
        try {
            output.write(bytes)
            target.finishWrite(output)
        } catch (error: Throwable) {
            target.failWrite(output)
            throw error
        }
        synchronized(ready) { ready.put(hash, bytes) }
        known += hash
    }

    // Generates a small cached preview of a locally sourced file in the background.
    fun prepare(c: Context, trace: SyncFileTrace) {
        // Skips recycle operations, invalid hashes and previews already in memory. pending.add
        // returning false means a job for this hash already exists.
        if (!trace.sourceLocal || trace.operation.startsWith("RECYCLE") || !valid(trace.hash) || bytes(trace.hash) != null || !pending.add(trace.hash)) return
        val appContext = c.applicationContext
        try {
            executor.execute {
                try {
                    // Reuses a disk preview left over from earlier, which also reloads it into
                    // memory.
                    file(appContext, trace.hash)?.let {
                        save(appContext, trace.hash, it.readBytes())
                        return@execute
                    }
                    val request =
                        Glide.with(appContext)
                            .asBitmap()
                            .load(File(trace.sourcePath))
                            .override(128, 128)
                            .centerInside()
                            .submit()
                    try {
                        val bitmap = request.get(4, TimeUnit.SECONDS)
                        val output = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 65, output)
                        // Previews over 32 KiB are dropped, because save would reject them.
                        if (output.size() <= 32 * 1024) {
                            save(appContext, trace.hash, output.toByteArray())
                        }
                    } finally {
                        Glide.with(appContext).clear(request)
                    }
                } catch (_: Exception) {
                } finally {
                    // Always clears the pending mark, even on failure, so a later prepare can try
                    // again.
                    pending.remove(trace.hash)
                }
            }
        } catch (error: RejectedExecutionException) {
            // The queue was full, so the mark is cleared and nothing is generated this time.
            pending.remove(trace.hash)
        }
    }
}
