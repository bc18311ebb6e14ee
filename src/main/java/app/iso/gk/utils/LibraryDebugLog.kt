/*
 * Writes timestamped diagnostic lines to logcat and to a file in the app's files directory, each
 * tagged with the calling thread and a heap summary in MB. The message is built on the caller's
 * thread, so time and thread name reflect the call, while file writes run on one background thread
 * whose queue of 256 drops the oldest pending write when full.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.Log
import app.iso.gk.BuildConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object LibraryDebugLog {
    private const val TAG = "obvoToLibrary"
    private const val FILE_NAME = "library_debug.log"
    private const val MB = 1024L * 1024L
    private const val MAX_FILE_BYTES = 1L * MB
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * A single worker keeps appends in submission order and leaves the file with one writer.
     */
    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(256),
        ThreadPoolExecutor.DiscardOldestPolicy()
    )

    fun mark(context: Context, event: String, details: String = "") {
        // Diagnostics are recorded in debug builds only.
        if (!BuildConfig.DEBUG) return
        val message = buildMessage(event, details)
        Log.d(TAG, message)
        val appContext = context.applicationContext
        executor.execute {
            // Write failures are swallowed, so a lost line never reaches the caller.
            runCatching {
                val file = File(appContext.filesDir, FILE_NAME)
                // The file is written from a single thread and truncated once it exceeds 1 MB.
                if (file.length() > MAX_FILE_BYTES) file.writeText("")
                file.appendText(message + "\n")
            }
        }
    }

    fun memorySummary(): String {
        val runtime = Runtime.getRuntime()
        val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / MB
        val totalMb = runtime.totalMemory() / MB
        val maxMb = runtime.maxMemory() / MB
        return "mem=${usedMb}MB/${totalMb}MB max=${maxMb}MB"
    }

    private fun buildMessage(event: String, details: String): String {
        // SimpleDateFormat is not thread-safe, hence the lock shared by all callers.
        val time = synchronized(dateFormat) { dateFormat.format(Date()) }
        val thread = Thread.currentThread().name
        val base = "$time [$thread] $event"
        val memory = memorySummary()
        return if (details.isBlank()) "$base $memory" else "$base $details $memory"
    }
}
