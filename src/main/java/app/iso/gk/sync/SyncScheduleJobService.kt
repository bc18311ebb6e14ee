package app.iso.gk.sync

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.iso.gk.utils.AppNotifications
import java.util.concurrent.Executors

/**
 * Scheduled sync job: visits each peer in turn and runs its due folders, then finishes the job.
 */
class SyncScheduleJobService : JobService() {
    /**
     * Posts from here are dropped by finish(), so a late step cannot act on a job that already
     * ended.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written on the main thread and read on the schedule worker; callbacks compare it with their
     * own p to spot a stopped or newer job.
     */
    @Volatile private var params: JobParameters? = null
    private var ownedListener = false
    @Volatile private var startedWork = false
    private val observer = Observer<SyncActivity.State> { value ->
        // Only the job that currently owns the schedule posts progress, and not while hidden.
        if (owner !== this || SyncPreferences.hidden(this)) return@Observer
        getSystemService(NotificationManager::class.java)
            .notify(47843, SyncService.notification(this, value))
    }

    override fun onStartJob(p: JobParameters): Boolean {
        DeviceSync.init(this)
        if (!DeviceSync.folderAccessAllowed || !DeviceSync.enabled(this)) return false
        // Another sync is already running: finish this job and ask for a retry.
        if (DeviceSync.isTransferring || SyncRunQueue.active) {
            // Posted so onStartJob has returned true before the job is finished.
            main.post { jobFinished(p, true) }
            return true
        }

        params = p
        // Set before any worker step runs, because every step checks owner first.
        owner = this
        // Only stop the sync on finish if nothing else was running it when this job started.
        ownedListener = !SyncService.running && !DeviceSync.isRunning
        startedWork = false
        AppNotifications.register(this)
        SyncActivity.state.observeForever(observer)
        SyncDiagnostics.event("schedule.start", mapOf("hours" to SyncSchedule.hours(this)))
        // Read the peer list off the main thread, then visit the peers one by one.
        scheduleWorker.execute {
            // A config read failure ends the job with a retry instead of visiting no peers.
            runCatching { SyncPeers.ids(DeviceSync.config(this)).toList() }
                .onSuccess { ids -> startNextPeer(p, ids, 0) }
                .onFailure { problem ->
                    SyncDiagnostics.event("schedule.config_failed", error = problem)
                    main.post { if (params === p) finish(retry = true, stop = true) }
                }
        }
        return true
    }

    private fun startNextPeer(p: JobParameters, peers: List<String>, index: Int) {
        // Ends a chain left over from a stopped or replaced job.
        if (owner !== this || params !== p) return
        if (!DeviceSync.enabled(this)) {
            main.post { if (params === p) finish(retry = false, stop = true) }
            return
        }
        if (index >= peers.size) {
            // Every peer was visited.
            main.post { if (params === p) finish(retry = false, stop = true) }
            return
        }
        val id = peers[index]
        // An unreadable peer yields null here, so the peer is skipped.
        val ui = runCatching { DeviceSync.store.readPeerUi(id) }.getOrNull()
        val due = ui?.let { peerConfig ->
            val config = DeviceSync.config(this)
            // Copies the global interval and start time into the peer config so due() sees them;
            // defaults are 24 hours and now.
            peerConfig
                .put("syncIntervalHours", config.optInt("syncIntervalHours", 24))
                .put("syncScheduleStartedAt", config.optLong("syncScheduleStartedAt", System.currentTimeMillis()))
            SyncFolders.list(peerConfig).filter {
                SyncSchedule.due(peerConfig, it, System.currentTimeMillis())
            }
        }
        // Keep only the due folders that can run for this peer.
        val ids = due?.map { it.id }?.let { ui?.let { peerConfig -> SyncRunnableFolders.ids(peerConfig, it, checkPaths = true) } }.orEmpty()
        if (ids.isEmpty()) {
            // Queued on the single worker rather than called directly, so many skipped peers do
            // not deepen the stack.
            scheduleWorker.execute { startNextPeer(p, peers, index + 1) }
            return
        }
        // The job may have been stopped meanwhile; check again before starting work.
        if (owner !== this || params !== p) return
        // Only a job that really started a run may stop the sync on finish.
        startedWork = true
        runCatching {
            // The next peer follows whether this one succeeded or not; a start that throws also
            // moves on.
            SyncRunQueue.start(this, id, ids) { success ->
                SyncDiagnostics.event(
                    "schedule.peer_finished",
                    mapOf("success" to success, "peer" to SyncDiagnostics.ref(id)),
                )
                scheduleWorker.execute { startNextPeer(p, peers, index + 1) }
            }
        }.onFailure { problem ->
            SyncDiagnostics.event("schedule.peer_failed", error = problem)
            scheduleWorker.execute { startNextPeer(p, peers, index + 1) }
        }
    }

    private fun finish(retry: Boolean, stop: Boolean) {
        if (owner !== this) return
        // Detach first so a repeated call does nothing.
        owner = null
        main.removeCallbacksAndMessages(null)
        SyncActivity.state.removeObserver(observer)
        val j = params
        params = null
        // Stops the sync only when asked to, nothing else was syncing at start, and this job
        // started a run.
        if (stop && ownedListener && startedWork) DeviceSync.stop(notify = false)
        getSystemService(NotificationManager::class.java).cancel(47843)
        // params is null after onStopJob or onDestroy, so jobFinished and the next schedule are
        // then skipped.
        j?.let { jobFinished(it, retry) }
        SyncDiagnostics.event("schedule.finished", mapOf("retry" to retry))
        // Schedule the next run once this job has ended; failures are ignored.
        j?.let { runCatching { SyncSchedule.sync(this) } }
    }

    override fun onStopJob(p: JobParameters): Boolean {
        if (owner === this) {
            params = null
            // Allow normal finish handling to stop only if this job had started its listener.
            finish(retry = false, stop = true)
        }
        // Asks the system to reschedule only while sync is still enabled.
        return DeviceSync.enabled(this)
    }

    override fun onDestroy() {
        // Release the schedule if the service goes away while this job still owns it.
        if (owner === this) {
            params = null
            finish(retry = false, stop = true)
        }
        super.onDestroy()
    }

    companion object {
        @Volatile private var owner: SyncScheduleJobService? = null
        /**
         * Shared by all instances, so peer steps never run in parallel.
         */
        private val scheduleWorker = Executors.newSingleThreadExecutor()
        val running: Boolean get() = owner != null

        fun cancelRequested() {
            // Ends the job without a retry and leaves any running sync going.
            owner?.finish(retry = false, stop = false)
        }
    }
}
