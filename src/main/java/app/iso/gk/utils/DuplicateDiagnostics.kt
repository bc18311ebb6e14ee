/*
 * Records diagnostic events from duplicate scans as JSON lines and packages them for sharing. mark
 * always forwards errors to AppDiagnostics. In debug builds it also builds a record of process,
 * memory and cached power state, logs it, and queues it on one background thread that appends it
 * to rotating files under filesDir/duplicate-diagnostics. export runs on that same thread, so it
 * flushes the buffered writer and zips the folder only after earlier queued writes finish, adding
 * the app and sync diagnostic files. share calls export and offers the zip through a FileProvider
 * chooser.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.iso.gk.BuildConfig
import app.iso.gk.sync.SyncDiagnostics
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

object DuplicateDiagnostics {
    /**
     * All file access runs on this single thread, and so do all reads and writes of directory,
     * output, bytes, pending and lastFlush, so those fields need no locking.
     */
    private val writer = Executors.newSingleThreadExecutor()
    /**
     * Counts write tasks that have been submitted but have not finished, so mark can cap the
     * backlog.
     */
    private val queuedWrites = AtomicInteger()
    private var directory: File? = null
    private var output: BufferedWriter? = null
    private var pending = 0
    /**
     * Holds the tracked size of events.jsonl. It is seeded from the file length on the first write
     * and reset to zero after rotation.
     */
    private var bytes = 0L
    private var lastFlush = 0L
    /**
     * The power fields are volatile because mark can be called from any thread.
     */
    @Volatile
    private var lastPowerRead = 0L

    @Volatile
    private var screen = true

    @Volatile
    private var idle = false

    @Volatile
    private var powerSave = false

    @Volatile
    private var thermal = 0

    /**
     * Hashes the value with SHA-256 and keeps the first 6 bytes as 12 lowercase hex characters, so
     * equal inputs always give the same short token.
     */
    fun token(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .take(6)
            .joinToString("") { "%02x".format(it) }
    }

    fun mark(
        context: Context,
        scan: String,
        event: String,
        details: String = "",
        error: Throwable? = null
    ) {
        // Errors are reported before the debug check, so release builds still forward them;
        // everything after this runs only in debug builds.
        error?.let { AppDiagnostics.report("duplicate.$event", it) }
        if (!BuildConfig.DEBUG) return
        val runtime = Runtime.getRuntime()
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Power state is re-read at most once per second
        if (SystemClock.elapsedRealtime() - lastPowerRead >= 1000) {
            screen = power.isInteractive
            idle = power.isDeviceIdleMode
            powerSave = power.isPowerSaveMode
            // currentThermalStatus needs API 29, so older devices record 0.
            thermal = if (Build.VERSION.SDK_INT >= 29) {
                power.currentThermalStatus
            } else {
                0
            }
            lastPowerRead = SystemClock.elapsedRealtime()
        }
        // The heap values divide byte counts by 0x100000 and truncate, so 3.9 MiB in use is
        // recorded as 3.
        val line = JSONObject()
            .put("time", System.currentTimeMillis())
            .put("elapsedMs", SystemClock.elapsedRealtime())
            .put("pid", Process.myPid())
            .put("uid", Process.myUid())
            .put("sdk", Build.VERSION.SDK_INT)
            .put("nativeHeapMB", Debug.getNativeHeapAllocatedSize() / 0x100000L)
            .put("thermal", thermal)
            .put("thread", Thread.currentThread().name)
            .put("scan", scan)
            .put("event", event)
            .put("details", details)
            .put("heapMB", (runtime.totalMemory() - runtime.freeMemory()) / 0x100000L)
            .put("screenOn", screen)
            .put("idle", idle)
            .put("powerSave", powerSave)
            .apply {
                if (error != null) {
                    put("error", error.javaClass.name)
                        .put("stack", error.stackTraceToString())
                }
            }
            .toString()
        Log.d("obvoToDuplicates", "$scan $event $details", error)
        val applicationContext = context.applicationContext
        // The counter is incremented first and undone if it passes the limit. A write arriving
        // while 256 are still queued is dropped, and the finally block decrements the counter for
        // each accepted task.
        if (queuedWrites.incrementAndGet() > 256) {
            queuedWrites.decrementAndGet()
            return
        }
        writer.execute {
            try {
                val dir = File(applicationContext.filesDir, "duplicate-diagnostics").apply { mkdirs() }
                // Every event goes to events.jsonl, but file. and decode. events reach
                // stages.jsonl only when they carry an error.
                if ((!event.startsWith("file.") && !event.startsWith("decode.")) || error != null) {
                    val summary = File(dir, "stages.jsonl")
                    // Keep the current stages file and one previous copy
                    if (summary.length() > 4L * 1024L * 1024L) {
                        // Once stages.jsonl passes 4 MiB, the old previous copy is deleted and the
                        // current file is renamed into its place, so the next append starts a new
                        // stages.jsonl.
                        File(dir, "stages.previous.jsonl").apply { delete() }.let(summary::renameTo)
                    }
                    summary.appendText(line + "\n")
                }
                // On the first write directory is null, so bytes is seeded from the existing
                // events.jsonl and rotation counts data left by earlier runs.
                if (directory != dir) {
                    output?.close()
                    directory = dir
                    output = null
                    bytes = File(dir, "events.jsonl").length()
                }
                // Rotate events files, keeping up to three older ones
                if (bytes + line.length > 8L * 1024L * 1024L) {
                    output?.close()
                    output = null
                    File(dir, "events.3.jsonl").delete()
                    // Moves events.2 to 3, events.1 to 2, and events.jsonl to events.1, working
                    // from the highest index down so that no rename lands on a file not yet moved.
                    for (index in 2 downTo 0) {
                        val source = File(dir, if (index == 0) 
                            "events.jsonl" else "events.$index.jsonl")
                        if (source.exists()) source.renameTo(File(dir, "events.${index + 1}.jsonl"))
                    }
                    bytes = 0L
                }
                // The writer appends through a 32 KiB buffer and stays open across tasks, so lines
                // may stay in memory until the flush rule below runs.
                val current = output ?: BufferedWriter(
                    OutputStreamWriter(
                        FileOutputStream(File(dir, "events.jsonl"), true),
                        Charsets.UTF_8
                    ),
                    32 * 1024
                ).also { output = it }
                current.write(line)
                current.newLine()
                // Adds the UTF-8 size of the line plus one for the line break.
                bytes += line.toByteArray().size + 1
                pending += 1
                val flushTime = SystemClock.elapsedRealtime()
                // Errors and checkpoint, complete or pause events flush at once. Other lines flush
                // after 100 buffered lines or one second since the last flush, and that timing is
                // checked only when a later line arrives or export runs.
                if (error != null ||
                    event.contains("checkpoint") ||
                    event.contains("complete") ||
                    event.contains("pause") ||
                    pending >= 100 ||
                    flushTime - lastFlush >= 1000
                ) {
                    current.flush()
                    pending = 0
                    lastFlush = flushTime
                }
            } catch (throwable: Throwable) {
                // A failure is only logged, and the finally block still releases the queue slot.
                Log.e("obvoToDuplicates", "Diagnostic write failed", throwable)
            } finally {
                queuedWrites.decrementAndGet()
            }
        }
    }

    fun export(context: Context, callback: (File?) -> Unit) {
        val applicationContext = context.applicationContext
        writer.execute {
            // Any failure while zipping turns archive into null, which callers treat as failure.
            val archive = runCatching {
                // Because this runs on the writer thread, every earlier queued write has finished
                // and its buffer is flushed before the files are read.
                output?.flush()
                val dir = File(applicationContext.filesDir, "duplicate-diagnostics")
                // The zip is written in cacheDir and truncated and rewritten on each export.
                val file = File(applicationContext.cacheDir, "duplicate-diagnostics/duplicate-diagnostics.zip")
                file.parentFile!!.mkdirs()
                ZipOutputStream(FileOutputStream(file)).use { zip ->
                    dir.listFiles().orEmpty()
                        .filter { it.isFile }
                        .sortedBy { it.name }
                        .forEach { source ->
                            zip.putNextEntry(ZipEntry(source.name))
                            source.inputStream().use { it.copyTo(zip) }
                            zip.closeEntry()
                        }
                    // The other diagnostics go under app/ and sync/ prefixes so their names cannot
                    // clash with local entries.
                    AppDiagnostics.exportFiles().forEach { source ->
                        zip.putNextEntry(ZipEntry("app/${source.name}"))
                        source.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                    SyncDiagnostics.exportFiles().forEach { source ->
                        zip.putNextEntry(ZipEntry("sync/${source.name}"))
                        source.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
                file
            }.getOrNull()
            // The callback always runs on the main thread, receiving either the zip or null.
            Handler(Looper.getMainLooper()).post { callback(archive) }
        }
    }

    fun share(fragment: Fragment) {
        val context = fragment.requireContext()
        Toast.makeText(context, "Preparing diagnostic log…", Toast.LENGTH_SHORT).show()
        export(context) { archive ->
            if (!fragment.isAdded) return@export
            if (archive == null) {
                Toast.makeText(context, "Could not prepare log", Toast.LENGTH_LONG).show()
                return@export
            }
            // getUriForFile needs a provider registered under this authority whose paths include
            // the cache file.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.diagnostics",
                archive
            )
            fragment.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app read access to the shared URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, "Share duplicate diagnostics"))
        }
    }
}
