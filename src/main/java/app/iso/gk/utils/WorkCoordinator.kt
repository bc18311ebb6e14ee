/*
 * Gathers app-wide resource signals (thermal status, the system low-memory flag, heap use, visible
 * and viewer activities, recent user interaction, and counts of primary, cache and thumbnail work)
 * and turns them into worker limits. install must be called first: it stores the application,
 * follows thermal changes on API 29+, and counts resumed and paused activities. scanLimit packs
 * these signals into a Demand, asks the capacity policy for a limit, and smooths increases before
 * the gate uses it. decoderLimit and canBorrowWorkers read the same signals for their own
 * decisions, and the diagnostic marks are throttled to about one per second.
 */
package app.iso.gk.utils

import android.app.ActivityManager
import android.app.Application
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import app.iso.gk.sync.SyncScanPriority
import kotlinx.coroutines.CoroutineDispatcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

internal object WorkCoordinator {
    @Volatile private var app: Application? = null
    /**
     * Raw PowerManager thermal status; it stays 0 before install and on devices below API 29.
     */
    @Volatile private var thermal = 0
    @Volatile private var lowMemory = false
    @Volatile private var memoryCheckedAt = 0L

    /**
     * Deadline in elapsedRealtime milliseconds; any time before it counts as recent interaction.
     */
    @Volatile private var interactiveUntil = 0L
    /**
     * 0 means no increase is pending; otherwise it holds the time a higher limit was first
     * requested.
     */
    private var recoverySince = 0L
    /**
     * Incremented when primary wraps a task, not when the task runs, so tasks still queued count
     * as owners too.
     */
    private val owners = AtomicInteger()
    private val cacheUsers = AtomicInteger()
    private val thumbnailUsers = AtomicInteger()
    internal val viewers = AtomicInteger()
    internal val visibleActivities = AtomicInteger()

    internal val isForeground: Boolean
        get() = visibleActivities.get() > 0

    internal val application: Application?
        get() = app

    /**
     * -1 means no limit has been computed yet, so the first call takes the requested value
     * directly.
     */
    private var lastLimit = -1
    /**
     * scanLimit is passed to the gate as its source of capacity.
     */
    private val gate = AdaptiveWorkGate(::scanLimit)
    private val decoderLogAt = AtomicLong()
    private val workerCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val lastWorkerLog = ConcurrentHashMap<String, Long>()

    /**
     * Calls must be paired with thumbnailFinished; while the count is above zero, the cache flag
     * is set in scan demand.
     */
    fun thumbnailStarted() {
        thumbnailUsers.incrementAndGet()
    }

    fun thumbnailFinished() {
        thumbnailUsers.decrementAndGet()
    }

    fun install(application: Application) {
        app = application
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val power = application.getSystemService(PowerManager::class.java)
            thermal = power.currentThermalStatus
            power.addThermalStatusListener { thermal = it }
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // An activity counts as a viewer only if its class name has one of these package
            // segments.
            private fun viewer(a: Activity) = a.javaClass.name.let {
                it.contains(".viewer.") || it.contains(".edit.") || it.contains(".gallery.")
            }

            // Each resume marks the app visible, opens a 1.2 s interaction window and resumes
            // recovered scans.
            override fun onActivityResumed(a: Activity) {
                visibleActivities.incrementAndGet()
                if (viewer(a)) viewers.incrementAndGet()
                interaction()
                DuplicateScanSession.resumeRecoveredScans()
            }

            // The counters stay correct only if every resume is matched by a pause.
            override fun onActivityPaused(a: Activity) {
                visibleActivities.decrementAndGet()
                if (viewer(a)) viewers.decrementAndGet()
            }

            override fun onActivityCreated(a: Activity, b: Bundle?) = Unit
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = Unit
        })
    }

    fun interaction() {
        interactiveUntil = SystemClock.elapsedRealtime() + 1200
    }

    private fun scanLimit(): Int {
        val now = SystemClock.elapsedRealtime()
        refreshMemoryPressure(now)
        val runtime = Runtime.getRuntime()
        // Heap use is the fraction of the max heap in use, e.g. 192 MB used of 256 MB gives 0.75;
        // native heap is given in whole MiB.
        val demand = WorkCapacityPolicy.Demand(owners.get(), viewers.get() > 0 || now < interactiveUntil,
            cacheUsers.get() > 0 || thumbnailUsers.get() > 0, thermal, lowMemory,
            (runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.maxMemory(),
            Debug.getNativeHeapAllocatedSize() / (1024 * 1024), runtime.availableProcessors(),
            now < interactiveUntil, visibleActivities.get() > 0)
        // Once the app is installed, DuplicateScanPriority sets the capacity; before that, the
        // plain policy does.
        val requested = app?.let { DuplicateScanPriority.capacity(it, demand) }
            ?: WorkCapacityPolicy.scanLimit(demand)
        // Capacity drops at once but only grows again after 3 s of steady demand.
        val limit = if (lastLimit < 0 || requested <= lastLimit) {
            recoverySince = 0
            requested
        } else if (recoverySince == 0L) {
            recoverySince = now
            lastLimit
        } else if (now - recoverySince < 3000) {
            lastLimit
        } else {
            requested
        }
        // The diagnostic mark is written only when the limit actually changes.
        if (limit != lastLimit) {
            lastLimit = limit
            app?.let { DuplicateDiagnostics.mark(it, "resources", "capacity.changed",
                "scanWorkers=$limit owners=${demand.owners} interactive=${demand.interactive} " +
                    "cache=${demand.cache} thermal=$thermal lowMemory=$lowMemory") }
        }
        return limit
    }

    suspend fun <T> scan(owner: String, block: suspend () -> T): T = gate.run(owner, block)

    /** Keeps the owner registered with the gate for the whole scan. */
    suspend fun <T> scanSession(owner: String, block: suspend () -> T): T {
        // Registration happens before the try, so unregister runs only if register returned
        // normally.
        gate.register(owner)
        return try { SyncScanPriority.duringScan(block) } finally { gate.unregister(owner) }
    }

    fun <T> cache(block: () -> T): T {
        cacheUsers.incrementAndGet()
        // The counter is decremented even if the block throws.
        return try { SharedAppWorkers.cache(block) } finally { cacheUsers.decrementAndGet() }
    }

    /**
     * The owner count goes up as soon as the task is wrapped and goes down only when the returned
     * Runnable finishes running, or when dispatchFailed is called.
     */
    fun primary(block: Runnable): Runnable {
        owners.incrementAndGet()
        return Runnable {
            // If the looper check fails, the thread is treated as the main thread and its priority
            // is left alone.
            val background = runCatching { Looper.myLooper() != Looper.getMainLooper() }.getOrDefault(false)
            val previous = if (background) runCatching { Process.getThreadPriority(Process.myTid()) }.getOrNull() else null
            try {
                // The priority is lowered only when the old one could be read, so the finally
                // block can restore it.
                previous?.let { runCatching { Process.setThreadPriority(BackgroundWorkPriority.threadPriority()) } }
                block.run()
            } finally {
                previous?.let { runCatching { Process.setThreadPriority(it) } }
                owners.decrementAndGet()
            }
        }
    }

    private fun refreshMemoryPressure(now: Long) {
        // Reads system memory at most once per 2 s. If ActivityManager is unavailable, lowMemory
        // keeps its last value.
        if (now - memoryCheckedAt <= 2000) return
        memoryCheckedAt = now
        app?.getSystemService(ActivityManager::class.java)?.let {
            val info = ActivityManager.MemoryInfo(); it.getMemoryInfo(info)
            lowMemory = info.lowMemory
        }
    }

    fun decoderLimit(players: Int): Int {
        val now = SystemClock.elapsedRealtime()
        refreshMemoryPressure(now)
        val runtime = Runtime.getRuntime()
        // Decoder demand passes 0 owners, counts only thumbnails as cache work, and sets the
        // separate interaction flag to false.
        return WorkCapacityPolicy.decoderLimit(WorkCapacityPolicy.Demand(0,
            viewers.get() > 0 || now < interactiveUntil, thumbnailUsers.get() > 0, thermal, lowMemory,
            (runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.maxMemory(),
            Debug.getNativeHeapAllocatedSize() / (1024 * 1024), runtime.availableProcessors(),
            false, visibleActivities.get() > 0), players)
    }

    fun decoderEvent(players: Int, active: Int) {
        val now = SystemClock.elapsedRealtime()
        val previous = decoderLogAt.get()
        // The compareAndSet lets only one thread log within each one-second window.
        if (now - previous < 1000 || !decoderLogAt.compareAndSet(previous, now)) return
        app?.let { DuplicateDiagnostics.mark(it, "resources", "decoder.admission",
            "players=$players background=$active limit=${decoderLimit(players)} thermal=$thermal " +
                "nativeMB=${Debug.getNativeHeapAllocatedSize() / (1024 * 1024)}") }
    }

    fun canBorrowWorkers(): Boolean {
        // Before install, borrowing is always allowed.
        if (app == null) return true
        val now = SystemClock.elapsedRealtime()
        if (viewers.get() > 0 || now < interactiveUntil) return false
        refreshMemoryPressure(now)
        val runtime = Runtime.getRuntime()
        // Borrowing is refused at thermal status 2 or above, under low memory, at 320 MiB of
        // native heap or more, or at 65% heap use or more.
        return thermal < 2 && !lowMemory &&
            Debug.getNativeHeapAllocatedSize() / (1024 * 1024) < 320 &&
            (runtime.totalMemory() - runtime.freeMemory()).toDouble() /
                runtime.maxMemory() < 0.65
    }

    /**
     * Both starts and finishes update the per-owner count, but only starts are logged. A worker is
     * borrowed when its home differs from its owner.
     */
    fun workerEvent(home: String, owner: String, started: Boolean) {
        val count = workerCounts.computeIfAbsent(owner) { AtomicInteger() }
        val active = if (started) count.incrementAndGet() else count.decrementAndGet()
        if (!started) return
        val now = SystemClock.elapsedRealtime()
        var shouldLog = false
        // compute runs atomically per key, so only one caller per owner and second sets shouldLog.
        lastWorkerLog.compute(owner) { _, previous ->
            if (previous == null || now - previous >= 1000L) {
                shouldLog = true
                now
            } else previous
        }
        if (!shouldLog) return
        app?.let { DuplicateDiagnostics.mark(it, "resources", "worker.assignment",
            "home=$home owner=$owner borrowed=${home != owner} active=$active") }
    }

    /**
     * Undoes the increment from primary for a task that was never handed off.
     */
    fun dispatchFailed() { owners.decrementAndGet() }

    fun prioritized(delegate: CoroutineDispatcher): CoroutineDispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            val task = primary(block)
            try {
                // If the delegate throws, the wrapped task will never run, so its owner count is
                // released before the error is rethrown.
                delegate.dispatch(context, task)
            } catch (error: Throwable) {
                dispatchFailed()
                throw error
            }
        }
    }
}
