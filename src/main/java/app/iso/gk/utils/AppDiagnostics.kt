/*
 * Collects diagnostic records and writes them through one background writer thread into a journal
 * in the app's files directory. install must run first. It sets the journal and directory and
 * replaces the default uncaught-exception handler with one that writes fatal.log synchronously. It
 * also hooks activity lifecycle events and, on API 30 and later, copies recent process exit
 * records and a native crash trace. Before install, report, memoryPressure and every other enqueue
 * call are silently dropped because no journal exists yet. Debug builds also start a health thread
 * that watches main-thread responsiveness and samples memory, and exportFiles lists the files that
 * can be shared.
 */
package app.iso.gk.utils

import android.app.ActivityManager
import android.app.Activity
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import app.iso.gk.BuildConfig
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineExceptionHandler

object AppDiagnostics {
    /**
     * installed makes install run once; a second call returns at the compareAndSet. handlingCrash
     * lets only the first fatal exception write fatal.log, even if another thread crashes later.
     */
    private val installed = AtomicBoolean()
    private val handlingCrash = AtomicBoolean()

    // Bounded queue: when full, the oldest pending record is dropped.
    private val writer =
        ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(32),
            ThreadFactory { task -> Thread(task, "obvoTo-Diagnostics").apply { isDaemon = true } },
            ThreadPoolExecutor.DiscardOldestPolicy(),
        )

    /**
     * These fields are written by install on the caller's thread and read on the writer, health
     * and crashing threads, hence volatile.
     */
    @Volatile
    private var journal: DiagnosticJournal? = null

    @Volatile
    private var directory: File? = null

    @Volatile
    private var emergencyReserve: ByteArray? = null
    /**
     * Incremented on every resume and decremented on every pause, so a value above zero means some
     * activity is resumed; the health thread only sends pings then.
     */
    private val foreground = AtomicInteger()

    /**
     * Simple class name of the last resumed activity, stamped into every header; it stays "none"
     * until the first resume.
     */
    @Volatile
    private var screen = "none"

    /**
     * Errors such as out-of-memory go to the default uncaught handler so they take the fatal path;
     * if no handler is set, the error is rethrown. Ordinary exceptions are only journaled as
     * handled, under source "background.task".
     */
    val coroutineHandler =
        CoroutineExceptionHandler { _, error ->
            if (error is Error) {
                Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(
                    Thread.currentThread(),
                    error,
                ) ?: throw error
            } else {
                report("background.task", error)
            }
        }

    fun report(
        source: String,
        error: Throwable,
    ) {
        // Normal teardown of a background suspend call is not application failure.
        if (error is CancellationException) return
        // Reporting must never throw back into the caller, so any failure while building or
        // queuing the record is swallowed; the source is cut to 100 characters.
        runCatching {
            enqueue("handled source=${source.take(100)}\n${error.diagnosticStack()}")
        }
    }

    fun memoryPressure(level: Int) {
        runCatching { enqueue("trim level=$level ${memory()}") }
    }

    private fun memory(): String {
        val runtime = Runtime.getRuntime()
        // Used Java heap is total minus free. Each figure is integer-divided into MiB, so
        // 200,000,000 bytes shows as 190.
        val used = runtime.totalMemory() - runtime.freeMemory()
        val mb = 1024 * 1024
        return "javaMB=${used / mb} javaLimitMB=${runtime.maxMemory() / mb} " +
            "nativeMB=${Debug.getNativeHeapAllocatedSize() / mb} " +
            "removedMediaIds=${DuplicateMediaRemovals.ledger.trackedCount} " +
            "videoPlayers=${DecoderResources.activeVideoPlayers}"
    }

    private fun header(): String = "time=${System.currentTimeMillis()} pid=${Process.myPid()} screen=$screen"

    /**
     * The header is built here, not on the writer thread, so its time and screen reflect when the
     * record was queued. Messages are capped at 16,000 characters, and append failures stay inside
     * the task.
     */
    private fun enqueue(message: String) {
        val target = journal ?: return
        val line = "${header()} ${message.take(16_000)}"
        writer.execute { runCatching { target.append(line) } }
    }

    fun install(app: Application) {
        if (!installed.compareAndSet(false, true)) return
        val diagnosticDirectory = File(app.filesDir, "app-diagnostics")
        directory = diagnosticDirectory
        journal = DiagnosticJournal(diagnosticDirectory)
        // A 64 KiB block held only so the crash handler can drop it.
        emergencyReserve = ByteArray(64 * 1024)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (handlingCrash.compareAndSet(false, true)) {
                // Release the reserve so the crash record can still be written under memory pressure.
                emergencyReserve = null
                runCatching {
                    diagnosticDirectory.mkdirs()
                    File(diagnosticDirectory, "fatal.log").writeText(
                        "${header()} thread=${thread.name.take(80)}\n${memory()}\n${error.diagnosticStack()}",
                    )
                }
            }
            // With no earlier handler, the process kills itself, and exitProcess(10) follows as a
            // second exit path. Otherwise the earlier handler still receives the error after
            // fatal.log is written.
            if (previous == null) {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
            previous.uncaughtException(thread, error)
        }
        app.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    // screen is set before enqueue so the activity.resumed header already names
                    // the activity just resumed.
                    screen = activity.javaClass.simpleName
                    foreground.incrementAndGet()
                    enqueue("activity.resumed")
                }

                override fun onActivityPaused(activity: Activity) {
                    foreground.decrementAndGet()
                }

                override fun onActivityStarted(activity: Activity) = Unit

                override fun onActivityStopped(activity: Activity) = Unit

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle,
                ) = Unit

                override fun onActivityCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?,
                ) = Unit

                override fun onActivityDestroyed(activity: Activity) {
                    enqueue("activity.destroyed type=${activity.javaClass.simpleName}")
                }
            },
        )
        enqueue(
            "launch version=${app.packageManager.getPackageInfo(
                app.packageName,
                0,
            ).versionName} sdk=${Build.VERSION.SDK_INT} ${memory()}",
        )

        // Previous-process exit records are only available from API 30.
        writer.execute {
            // This task runs on the writer thread, so it appends to the journal directly, without
            // the header, and swallows any failure.
            runCatching {
                if (Build.VERSION.SDK_INT < 30) return@runCatching
                val preferences = app.getSharedPreferences("app-diagnostics", Context.MODE_PRIVATE)
                // lastExit holds the newest exit timestamp already logged, so each exit is
                // recorded once across launches. Example: stored 1000 and exits at 900, 1200 and
                // 1500 give log lines for 1200 then 1500, and 1500 is saved. Pid 0 asks for all
                // processes of the package, at most 8 records.
                val previousLastExit = preferences.getLong("lastExit", 0L)
                val manager = app.getSystemService(ActivityManager::class.java)
                val exits = manager.getHistoricalProcessExitReasons(app.packageName, 0, 8)
                exits.filter { it.timestamp > previousLastExit }.sortedBy { it.timestamp }.forEach { exit ->
                    journal?.append(
                        "exit time=${exit.timestamp} reason=${exit.reason} status=${exit.status} " +
                            "pssKB=${exit.pss} rssKB=${exit.rss}",
                    )
                }
                // Save the trace of the newest native crash only once.
                if (Build.VERSION.SDK_INT >= 31) {
                    val nativeCrash =
                        exits.filter { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
                            .maxByOrNull { it.timestamp }
                    val lastNativeTrace = preferences.getLong("lastNativeTrace", 0L)
                    // The trace is copied to a temporary file and renamed, so a partial copy never
                    // appears as native-trace.pb. Passing 4 MiB makes check throw, which lands in
                    // onFailure. lastNativeTrace only advances after the rename, so a failed copy
                    // is tried again next launch if that crash is still among the 8 returned
                    // exits.
                    if (nativeCrash != null && nativeCrash.timestamp > lastNativeTrace) {
                        val target = File(diagnosticDirectory, "native-trace.pb")
                        val temporaryFile = File(diagnosticDirectory, "native-trace.tmp")
                        runCatching {
                            nativeCrash.traceInputStream?.use { input ->
                                try {
                                    temporaryFile.outputStream().use { output ->
                                        val buffer = ByteArray(8192)
                                        var captured = 0
                                        while (true) {
                                            val bytes = input.read(buffer)
                                            if (bytes < 0) break
                                            captured += bytes
                                            check(captured <= 4 * 1024 * 1024) { "Native trace exceeds diagnostic limit" }
                                            output.write(buffer, 0, bytes)
                                        }
                                    }
                                    check(temporaryFile.renameTo(target))
                                    preferences.edit().putLong("lastNativeTrace", nativeCrash.timestamp).apply()
                                    journal?.append("native.trace.saved time=${nativeCrash.timestamp} pid=${nativeCrash.pid}")
                                } finally {
                                    // Removes the temporary file after a failed copy; after a
                                    // successful rename it no longer exists.
                                    temporaryFile.delete()
                                }
                            }
                        }.onFailure { error ->
                            journal?.append("native.trace.unavailable type=${error.javaClass.simpleName}")
                        }
                    }
                }
                // An empty exit list leaves lastExit unchanged.
                exits.maxOfOrNull { it.timestamp }?.let {
                    preferences.edit().putLong("lastExit", it).apply()
                }
            }
        }

        // Stall detection and periodic memory sampling run only in debug builds.
        if (!BuildConfig.DEBUG) return

        val mainHandler = Handler(Looper.getMainLooper())
        // Ping protocol: while an activity is resumed and no ping is pending, the health thread
        // posts a task that clears pingPending on the main thread. Until it runs, the ping's age
        // (now minus pingSentAt) grows, and StallTracker.poll decides whether that age is
        // reported. With no ping pending, the age passed is 0.
        val pingPending = AtomicBoolean()
        val pingSentAt = AtomicLong()
        val stallTracker = StallTracker()
        Thread(
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                var lastMemoryMs = 0L
                while (true) {
                    try {
                        Thread.sleep(1_000)
                        val now = SystemClock.uptimeMillis()
                        val foregroundNow = foreground.get() > 0
                        if (stallTracker.poll(
                                ageMs = if (pingPending.get()) now - pingSentAt.get() else 0,
                                foreground = foregroundNow,
                                debugging = Debug.isDebuggerConnected(),
                            )
                        ) {
                            // Takes the main thread's top 32 frames at the moment a stall is
                            // flagged, showing what is blocking it.
                            val stack =
                                Looper.getMainLooper().thread.stackTrace
                                    .take(32)
                                    .joinToString("\n")
                            enqueue("possible.ui.stall ageMs=${now - pingSentAt.get()} ${memory()}\n$stack")
                        }
                        if (foregroundNow && pingPending.compareAndSet(false, true)) {
                            pingSentAt.set(now)
                            mainHandler.post { pingPending.set(false) }
                        }
                        // lastMemoryMs starts at 0, so the first sample is taken once uptime
                        // reaches 30,000 ms, then every 30 seconds after that.
                        if (now - lastMemoryMs >= 30_000) {
                            lastMemoryMs = now
                            enqueue("memory foreground=$foregroundNow ${memory()}")
                        }
                    } catch (error: InterruptedException) {
                        // Interruption is the only way this loop ends.
                        return@Thread
                    } catch (_: Exception) {
                        // A diagnostic tick must never become the fault it is trying to detect.
                    }
                }
            },
            "obvoTo-Health",
        ).apply { isDaemon = true }.start()
    }

    fun exportFiles(): List<File> {
        // Returns an empty list before install, or when the directory is missing and listFiles
        // returns null. Only the four named regular files are exported, so native-trace.tmp never
        // is.
        val diagnosticDirectory = directory ?: return emptyList()
        val names = setOf("events.log", "events.previous.log", "fatal.log", "native-trace.pb")
        return diagnosticDirectory.listFiles()?.filter { it.isFile && names.contains(it.name) }
            ?: emptyList()
    }
}
