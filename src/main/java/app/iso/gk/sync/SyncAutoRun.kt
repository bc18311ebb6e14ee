/*
 * Drives automatic folder syncs on the main thread: activity callbacks and sync-screen updates
 * feed in, schedules and transport lookups run on one background executor, and their results are
 * posted back and dropped if a stop or newer open has happened since. Once armed, a self-reposting
 * runnable loads the schedule, picks one unattempted folder for an online peer, stores it as the
 * waiting target and starts a push, remote or local run. The next folder is planned only after
 * that target is released by a finish report, a failure, a queue result or the sync screen.
 * install must run first.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.iso.gk.BuildConfig
import app.iso.gk.utils.SettingsRestoreGate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Starts automatic folder syncs while the app is open, one device folder at a
 * time, and waits for each started target before planning the next one.
 */
object SyncAutoRun {
    /**
     * Gates kick and continuePass; while false no new target is planned.
     */
    private var armed = false
    /** True when the current pass was armed by the app-open trigger. */
    private var armedByOpen = false
    private var installed = false
    private var appContext: Context? = null
    /**
     * Prevents overlapping connection polls; cleared once a poll finds a transport, sync is off,
     * or the app is no longer in the foreground.
     */
    private var checking = false
    private val main = Handler(Looper.getMainLooper())
    private val pass = SyncAutoRunPass()
    /**
     * Keeps at most one continuePass schedule load in flight.
     */
    private var planning = false
    /**
     * Bumped by disarm; captured before background work and run requests and compared afterwards,
     * so their late results are ignored.
     */
    private var passGeneration = 0
    private val remoteWait = SyncAutoRunWait()
    /**
     * One thread, so schedule loads and address lookups run one after another.
     */
    private val planner: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True from the first started activity until 700 ms after the last one stops.
     */
    internal var foreground = false
    /**
     * The target started last; while set, applySchedule starts nothing else unless the wait has
     * ended.
     */
    private var waiting: SyncRunEligibility.Key? = null
    private var openSequence = 0

    /**
     * Reads appContext when it runs and does nothing while it is null.
     */
    private val advance = Runnable { appContext?.let(::continuePass) }

    fun install(app: Application) {
        // A system property in debug builds skips installation entirely.
        if (BuildConfig.DEBUG && System.getProperty("obvoto.deviceTest") == "true") return
        if (installed) return
        installed = true
        appContext = app
        // Sync screen state updates the pass and releases the pending target once it ends.
        SyncActivity.state.observeForever {
            // An active, non-quick-share run shown on the sync screen becomes the preferred peer
            // and, with a folder, counts as attempted so the pass will not start it again.
            if (armed && it.active && !it.quickShare && it.peerId.isNotBlank()) {
                pass.prefer(it.peerId)
                if (it.folderId.isNotBlank()) pass.recordAttempt(it.peerId, listOf(it.folderId))
            }
            // Targets tracked by remoteWait are left to receivedFinish; others are released when
            // the screen shows that peer and folder idle and either complete or reporting one of
            // these words, matched case-insensitively.
            val current = waiting
            if (current != null && !remoteWait.contains(current) && !it.quickShare &&
                it.peerId == current.peerId && it.folderId == current.mappingId &&
                !it.active &&
                (it.complete || listOf("failed", "needs attention", "stopped", "interrupted").any { word ->
                    it.detail.contains(word, true)
                })
            ) {
                waiting = null
            }
            // Every screen update re-triggers planning; kick is a no-op while disarmed.
            kick()
        }
        // Counts started activities across the whole app.
        var visibleActivities = 0
        val hideTransfers = Runnable {
            foreground = false
            SyncInstantUpload.stop()
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                visibleActivities++
                main.removeCallbacks(hideTransfers)
                if (!foreground) {
                    foreground = true
                    SyncService.foregroundOpened()
                    opened(app)
                    SyncInstantUpload.start(app)
                }
            }
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                visibleActivities--
                if (visibleActivities == 0 && !activity.isChangingConfigurations) {
                    main.postDelayed(hideTransfers, 700)
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun disarm() {
        // Makes any pending opened() result fail its sequence check.
        openSequence++
        armed = false
        armedByOpen = false
        pass.reset()
        waiting = null
        remoteWait.clear()
        // Abandon planner results and requests that started before this stop.
        passGeneration++
        main.removeCallbacks(advance)
    }

    private fun kick() {
        if (!armed) return
        // Debounce: a burst of kicks leaves a single continuePass, 500 ms after the last one.
        main.removeCallbacks(advance)
        main.postDelayed(advance, 500)
    }

    fun disableOpenTrigger() {
        // Only passes armed by app open are stopped here; a pass armed by folderEnabled keeps
        // running.
        if (armedByOpen) disarm()
    }

    fun opened(c: Context) {
        // Retried through whenReady once the UI is ready.
        if (!DeviceSync.uiReady(c)) {
            DeviceSync.whenReady(c) { opened(c) }
            return
        }
        if (SettingsRestoreGate.active.get()) return
        SyncUnpair.retry(c)
        if (!DeviceSync.folderAccessAllowed || !DeviceSync.enabled(c)) return
        // Load the schedule off the main thread; a newer open or a stop discards this result.
        val sequence = ++openSequence
        val app = c.applicationContext
        planner.execute {
            val result = runCatching { DeviceSync.store.schedule() }
            main.post {
                if (sequence != openSequence || !DeviceSync.enabled(app) ||
                    !DeviceSync.folderAccessAllowed
                ) return@post
                result.onSuccess { finishOpen(app, it) }.onFailure {
                    SyncDiagnostics.event("auto.plan_failed", error = it)
                }
            }
        }
    }

    private fun finishOpen(c: Context, schedule: AutoSchedule) {
        // With no peer set to sync on open, an open-triggered pass is stopped, but the kick and
        // connection check below still run.
        if (!schedule.peers.values.any { it.onOpen }) {
            disableOpenTrigger()
        } else {
            // Keep a pass that is still waiting on its target or transferring.
            if (!DeviceSync.isTransferring && waiting == null) pass.reset()
            SyncPairing.foregroundOpened()
            armed = true
            armedByOpen = true
        }
        appContext = c.applicationContext
        kick()
        connectWhenAvailable(c.applicationContext)
    }

    private fun connectWhenAvailable(c: Context) {
        if (checking) return
        checking = true
        main.post { checkConnection(c) }
    }

    /**
     * Keeps polling until a transport has an address, sync is switched off, or the app leaves the
     * foreground.
     */
    private fun checkConnection(c: Context) {
        if (!DeviceSync.enabled(c)) {
            checking = false
            return
        }
        // Transport address lookups run off the main thread.
        planner.execute {
            val available = runCatching {
                // Any mode that yields an address counts; an exception counts as unavailable.
                SyncTransport.availableModes.any { SyncTransport.address(c, it) != null }
            }.getOrDefault(false)
            main.post {
                if (!DeviceSync.enabled(c)) {
                    checking = false
                    return@post
                }
                if (available) {
                    checking = false
                    if (DeviceSync.store.hasPeers()) {
                        // A start failure is logged, and the pairing refresh below still runs.
                        runCatching { if (!DeviceSync.isRunning) DeviceSync.start(c) }
                            .onFailure { SyncDiagnostics.event("auto.connection_start_failed", error = it) }
                        SyncPairing.refresh(c, stableOpen = armedByOpen)
                    }
                } else if (foreground) main.postDelayed({ checkConnection(c) }, 5_000)
                else checking = false
            }
        }
    }

    fun markAttempt(peer: String, folder: String) {
        // Posted so the pass is changed only on the main thread.
        main.post { pass.recordAttempt(peer, listOf(folder)) }
    }

    /** Re-enabling the exact disabled folder lets the current session try again. */
    fun folderEnabled(c: Context, peer: String, folder: String) {
        pass.allowRetry(peer, folder)
        // Arms a user-triggered pass: armedByOpen is false, so disableOpenTrigger leaves it alone.
        armed = true
        armedByOpen = false
        if (DeviceSync.enabled(c)) connectWhenAvailable(c.applicationContext)
    }

    fun peerAvailable(c: Context, peerId: String) {
        main.post {
            appContext = c.applicationContext
            kick()
        }
    }

    /** Releases the pending target once its folder finished in a queue. */
    internal fun queueFinished(peer: String, ids: List<String>) {
        main.post {
            // Only the pending target can be released; other queue results are ignored.
            val current = waiting ?: return@post
            if (current.peerId == peer && ids.contains(current.mappingId) &&
                !remoteWait.contains(current)
            ) {
                waiting = null
                kick()
            }
        }
    }

    /** Records that the remote side reported an interrupted folder run. */
    internal fun receivedInterruption(peer: String, folder: String) {
        // Elapsed realtime keeps wait timing independent of wall-clock changes.
        main.post { remoteWait.interrupted(SyncRunEligibility.Key(peer, folder), SystemClock.elapsedRealtime()) }
    }

    /** The receiver's finish may advance only the exact pending current target. */
    internal fun receivedFinish(peer: String, folder: String) {
        main.post {
            val key = SyncRunEligibility.Key(peer, folder)
            // finished must accept the report and the key must equal the pending target; a finish
            // for any other folder only updates remoteWait.
            if (remoteWait.finished(key, SystemClock.elapsedRealtime()) && waiting == key) {
                waiting = null
                kick()
            }
        }
    }

    private fun continuePass(c: Context) {
        if (!armed) return
        // Reposts itself every second while armed, so polling continues even when a check below
        // returns early; kick removes this repost when it debounces.
        main.postDelayed(advance, 1_000)
        if (SettingsRestoreGate.active.get() || SyncRunQueue.active ||
            !DeviceSync.folderAccessAllowed || !DeviceSync.enabled(c) ||
            DeviceSync.isTransferring
        ) return
        if (planning) return
        planning = true
        val generation = passGeneration
        planner.execute {
            val result = runCatching { DeviceSync.store.schedule() }
            main.post {
                planning = false
                // Conditions are checked again because they may have changed while the schedule
                // loaded.
                if (generation != passGeneration || !armed || SyncRunQueue.active ||
                    !DeviceSync.folderAccessAllowed || !DeviceSync.enabled(c) ||
                    DeviceSync.isTransferring || SettingsRestoreGate.active.get()
                ) return@post
                // A schedule the store does not accept as current leads to another attempt after
                // the kick delay.
                result.onSuccess { if (DeviceSync.store.currentSchedule(it)) applySchedule(c, it) else kick() }
                result.onFailure { SyncDiagnostics.event("auto.plan_failed", error = it) }
            }
        }
    }

    private fun applySchedule(c: Context, schedule: AutoSchedule) {
        // Peers whose online flag is true.
        val online = SyncPairing.online.value.orEmpty()
            .filterValues { it }.keys
        val current = waiting
        if (current != null) {
            // The pending target still counts only while its folder stays eligible under the
            // current trigger.
            val folder = schedule.peers[current.peerId]?.eligible(armedByOpen)
                ?.containsKey(current.mappingId) == true
            // Remote-tracked targets ask remoteWait; others wait while the peer stays online, so a
            // peer going offline ends the wait and a new folder is chosen.
            val stillWaiting = if (remoteWait.contains(current)) {
                remoteWait.waiting(SystemClock.elapsedRealtime(), online) { it == current && folder }
            } else {
                current.peerId in online && folder
            }
            if (stillWaiting) return
            SyncDiagnostics.event("auto.device_wait_ended", mapOf("peer" to SyncDiagnostics.ref(current.peerId)))
            waiting = null
        }
        // Open-triggered passes consider only online peers that are ready for app open.
        val eligible = if (armedByOpen) {
            online.filterTo(mutableSetOf<String>()) { SyncPairing.readyForAppOpen(it) }
        } else online
        // nextBatch gets the schedule's peers, the eligible set, and each peer's unattempted
        // eligible folders; null ends this round without starting anything.
        val next = pass.nextBatch(schedule.peers.keys.toList(), eligible) { peer ->
            schedule.peers[peer]?.eligible(armedByOpen)?.keys.orEmpty()
                .filterNot { pass.hasAttempted(peer, it) }
        } ?: return
        // Only the batch's first folder is started.
        val key = SyncRunEligibility.Key(next.peerId, next.mappingIds.first())
        // Prefer the selected peer in the following batches.
        pass.prefer(key.peerId)
        waiting = key
        // Recorded before starting, so a failure does not retry that folder within this pass.
        pass.recordAttempt(key.peerId, listOf(key.mappingId))
        val stamp = passGeneration
        var remoteTicket: SyncAutoRunWait.Ticket? = null
        SyncDiagnostics.event("auto.folder_start", mapOf(
            "peer" to SyncDiagnostics.ref(key.peerId), "folder" to SyncDiagnostics.ref(key.mappingId),
            "orderedDevicePass" to true,
        ))
        try {
            val folder = checkNotNull(
                schedule.peers[key.peerId]?.eligible(armedByOpen)?.get(key.mappingId),
            ) { "Folder pair was removed" }
            if (folder.received) {
                // Received folders get a ticket so remoteWait tracks them until the remote finish;
                // it is cleared on failure.
                remoteTicket = remoteWait.begin(key.peerId, listOf(key.mappingId), SystemClock.elapsedRealtime())
            }
            // Compared in seconds: with now at 1000, an expiry of 1031 uses push and 1030 falls
            // through.
            if (schedule.pushExpires > System.currentTimeMillis() / 1_000 + 30) {
                SyncPush.request(c, key.peerId, listOf(key.mappingId)) { fail ->
                    scheduleFailed(remoteTicket, key, stamp, fail)
                }
                return
            }
            // Received folders ask the peer to run; others preview locally first and then run.
            if (folder.received) {
                DeviceSync.requestRemoteRun(c, key.peerId, listOf(runRequestTarget(folder))) { detail ->
                    scheduleFailed(remoteTicket, key, stamp, detail)
                }
            } else {
                DeviceSync.preview(c, key.mappingId, key.peerId) { _, failure ->
                    if (!ownsRequest(stamp, key)) return@preview
                    if (failure != null) {
                        scheduleFailed(remoteTicket, key, stamp, failure)
                        return@preview
                    }
                    if (!DeviceSync.enabled(c)) {
                        scheduleFailed(remoteTicket, key, stamp, "Sync switched off")
                        return@preview
                    }
                    runCatching {
                        // The run's completion releases the target only if this request still owns
                        // it.
                        DeviceSync.run(c) { if (ownsRequest(stamp, key)) { waiting = null; kick() } }
                    }.onFailure { scheduleFailed(remoteTicket, key, stamp, it.message ?: "Sync could not start") }
                }
            }
        } catch (error: Exception) {
            // A missing folder throws from checkNotNull and ends here, releasing the target.
            scheduleFailed(remoteTicket, key, stamp, error.message ?: "Sync could not start")
        }
    }

    /**
     * A request owns the pass while no stop happened since it began and its key is still the
     * pending target.
     */
    private fun ownsRequest(stamp: Int, key: SyncRunEligibility.Key) =
        stamp == passGeneration && waiting == key

    private fun scheduleFailed(
        ticket: SyncAutoRunWait.Ticket?, key: SyncRunEligibility.Key, stamp: Int, detail: String?,
    ) {
        // A null detail means no failure, and stale requests are ignored, so neither releases the
        // target.
        if (detail == null || !ownsRequest(stamp, key)) return
        ticket?.let { remoteWait.clear(it) }
        waiting = null
        SyncDiagnostics.event("auto.queue_failed", mapOf("peer" to SyncDiagnostics.ref(key.peerId), "detail" to detail))
        kick()
    }
}
