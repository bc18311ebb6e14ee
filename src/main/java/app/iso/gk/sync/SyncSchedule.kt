/*
 * Keeps sync-schedule settings in the shared DeviceSync config and keeps one hourly JobScheduler
 * job registered while any folder still needs scheduled syncing. The setters write into
 * DeviceSync.store and then refresh the schedule. sync() moves off the main thread onto a single
 * worker, stamps syncScheduleStartedAt once, and then schedules or cancels the job. due() is the
 * per-folder test, and markAttempt pushes one folder's next run forward.
 */
package app.iso.gk.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.obvoto.shared.screens.syncScheduleLabel
import org.json.JSONObject
import java.util.concurrent.Executors

object SyncSchedule {
    /**
     * Fixed id, so schedule, getPendingJob and cancel all address the same job.
     */
    const val JOB_ID = 47843
    /**
     * 3,600,000 ms, used as the job's period.
     */
    const val HOUR = 60 * 60 * 1000L
    /**
     * One thread, so refreshes posted from the main thread run one at a time.
     */
    private val worker = Executors.newSingleThreadExecutor()

    fun whenAppOpens(c: Context) = DeviceSync.settings(c)
        .optBoolean("syncWhenAppOpens", true)

    /**
     * A missing override key becomes null; a present one is read with getBoolean, which throws if
     * it cannot be read as a boolean.
     */
    internal fun whenAppOpens(cfg: JSONObject) =
        SyncScheduleRules.whenAppOpens(
            cfg.optBoolean("syncWhenAppOpens", true),
            cfg.takeIf { it.has("syncWhenAppOpensOverride") }
                ?.getBoolean("syncWhenAppOpensOverride"),
        )

    internal fun anyWhenAppOpens(cfg: JSONObject): Boolean = SyncPeers.views(cfg)
        .any { SyncPeerControl.enabled(it) && whenAppOpens(it) }

    fun setPeerWhenAppOpens(
        c: Context,
        peer: String,
        value: Boolean,
        done: (String?) -> Unit
    ) = SyncControlEdits.submit(c, done) {
        DeviceSync.store.updatePeer(peer) {
            it.put("syncWhenAppOpensOverride", value)
        }
    }

    /**
     * Missing gives 24; out-of-range values are clamped, so 30 becomes 24 and -1 becomes 0.
     */
    fun hours(c: Context) = DeviceSync.settings(c)
        .optInt("syncIntervalHours", 24)
        .coerceIn(0, 24)

    fun effective(cfg: JSONObject, folder: SyncFolders.Folder) = SyncScheduleRules.effectiveHours(
        folder.scheduleHours,
        cfg.optInt("syncIntervalHours", 24)
    )

    fun label(hours: Int) = syncScheduleLabel(hours)

    /**
     * For a received folder, the cloud value comes from the remoteFolders entry whose id matches
     * remoteId, with scheduleHours defaulting to 24. It stays null when no entry matches or the
     * folder was not received.
     */
    internal fun manual(cfg: JSONObject, folder: SyncFolders.Folder): Boolean {
        val cloud = if (folder.received) {
            val a = cfg.optJSONArray("remoteFolders")
            (0 until (a?.length() ?: 0)).asSequence()
                .mapNotNull { a?.optJSONObject(it) }
                .firstOrNull { it.optString("id") == folder.remoteId }
                ?.optInt("scheduleHours", 24)
        } else null
        return !SyncScheduleRules.appOpenAllowed(folder.scheduleHours, cloud)
    }

    /**
     * A null deadline makes the whole test false. A config without syncScheduleStartedAt uses now
     * as the start.
     */
    fun due(cfg: JSONObject, folder: SyncFolders.Folder, now: Long) =
        SyncPeerControl.enabled(cfg) &&
            scheduledFolder(cfg, folder) &&
            !SyncFolderCloud.pending(cfg, folder.id) &&
            SyncScheduleRules.deadline(
                effective(cfg, folder),
                folder.nextScheduledAt,
                cfg.optLong("syncScheduleStartedAt", now),
                now
            )?.let { now >= it } == true

    /**
     * Only enabled, locally created folders whose tool category is enabled count as scheduled.
     */
    private fun scheduledFolder(cfg: JSONObject, f: SyncFolders.Folder) =
        f.enabled && !f.received && SyncCategories.folderEnabled(cfg, f.tool)

    fun setWhenAppOpens(c: Context, value: Boolean) {
        DeviceSync.init(c)
        DeviceSync.store.update { it.put("syncWhenAppOpens", value) }
        // Once no enabled peer still wants sync on app open, the open trigger is switched off on
        // the main thread.
        if (!anyWhenAppOpens(DeviceSync.config(c))) {
            Handler(Looper.getMainLooper()).post { SyncAutoRun.disableOpenTrigger() }
        }
    }

    fun setHours(c: Context, value: Int) {
        // Values outside 0..24 throw IllegalArgumentException before anything is stored.
        require(value in 0..24)
        DeviceSync.init(c)
        val now = System.currentTimeMillis()
        DeviceSync.store.update {
            it.put("syncIntervalHours", value)
            SyncPeers.ids(it).forEach { peer ->
                SyncPeers.update(it, peer) { state ->
                    SyncFolders.write(state, SyncFolders.list(state).map { f ->
                        if (f.scheduleHours != null) f else f.copy(
                            nextScheduledAt = SyncScheduleRules.nextAfter(now, value)
                        )
                    })
                }
            }
        }
        // The new value can change whether any folder is active, so the job is re-evaluated.
        sync(c)
    }

    internal fun markAttempt(c: Context, peer: String, id: String) {
        // The global hours are read before the peer update and apply to folders without their own
        // hours.
        val global = hours(c)
        DeviceSync.store.updatePeer(peer) {
            SyncFolders.write(it, SyncFolders.list(it).map { f ->
                if (f.id == id) f.copy(
                    nextScheduledAt = SyncScheduleRules.nextAfter(
                        System.currentTimeMillis(), SyncScheduleRules.effectiveHours(
                            f.scheduleHours,
                            global
                        )
                    )
                ) else f
            })
        }
    }

    internal fun job(c: Context) = JobInfo.Builder(
        JOB_ID,
        ComponentName(c, SyncScheduleJobService::class.java)
    )
        .setPeriodic(HOUR)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPersisted(true)
        .build()

    /** Keeps Android's durable job aligned with every peer/folder schedule. */
    fun sync(c: Context) {
        // On the main thread, the work is re-dispatched to the worker with the application
        // context. Failures are logged as a diagnostics event rather than thrown.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val app = c.applicationContext
            worker.execute {
                runCatching { sync(app) }.onFailure {
                    SyncDiagnostics.event("schedule.refresh_failed", error = it)
                }
            }
            return
        }
        DeviceSync.init(c)
        // The start time is stamped only once, and the config is re-read so cfg contains it.
        val cfg = DeviceSync.config(c).let {
            if (it.has("syncScheduleStartedAt")) it else {
                DeviceSync.store.update {
                    it.put("syncScheduleStartedAt", System.currentTimeMillis())
                }
                DeviceSync.config(c)
            }
        }
        val scheduler = c.getSystemService(JobScheduler::class.java)
        // Active means the global switch is on (default true), folder access is allowed, and some
        // enabled peer has a scheduled folder with a remoteId and effective hours above 0.
        val active = cfg.optBoolean("syncEnabled", true) && DeviceSync.folderAccessAllowed &&
            SyncPeers.views(cfg).any { peer ->
                SyncPeerControl.enabled(peer) &&
                    SyncFolders.list(peer).any {
                        scheduledFolder(peer, it) && it.remoteId.isNotBlank() &&
                            effective(cfg, it) > 0
                    }
            }
        if (!active) {
            // Cancelling would also stop a job that is already running, so it is skipped while the
            // service runs.
            if (!SyncScheduleJobService.running) {
                scheduler.cancel(JOB_ID)
            }
            return
        }
        // Scheduling again with the same id would replace the pending job and restart its period.
        if (SyncScheduleJobService.running || scheduler.getPendingJob(JOB_ID) != null) return
        // A failed schedule throws IllegalStateException; on the worker path runCatching catches
        // it.
        check(scheduler.schedule(job(c)) == JobScheduler.RESULT_SUCCESS) {
            "Android could not schedule sync"
        }
    }
}
