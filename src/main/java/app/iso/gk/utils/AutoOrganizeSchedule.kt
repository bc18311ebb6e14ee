/*
 * Keeps the organizer's periodic JobScheduler job in line with the stored interval, the store's
 * enabled flag, the release capability and whether any rule is enabled. setMinutes saves an
 * interval in the "auto_organize" preferences and then calls sync, which cancels the job, leaves
 * it alone or schedules it. Calls made on the main thread are passed to a single background
 * thread.
 */
package app.iso.gk.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import app.iso.gk.release.ReleaseCapabilities
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AutoOrganizeSchedule {
    const val JOB_ID = 74021
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    fun minutes(context: Context): Int = context
        .getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
        .getInt("interval_minutes", 15)

    fun setMinutes(context: Context, minutes: Int) {
        // 0 means no automatic runs, and the other values are minutes between runs.
        require(minutes in listOf(0, 15, 30, 60))
        if (
            minutes != 0 && !ReleaseCapabilities.automaticOrganizerAllowed
        ) {
            // A non-zero interval that the release does not allow is not saved, but sync still
            // runs and cancels any existing job.
            sync(context)
            return
        }
        context.getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
            .edit().putInt("interval_minutes", minutes).apply()
        sync(context)
    }

    fun sync(context: Context) {
        // Scheduler and store access are kept off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val appContext = context.applicationContext
            worker.execute {
                try {
                    sync(appContext)
                } catch (error: Throwable) {
                    AppDiagnostics.report("organizer.schedule", error)
                }
            }
            return
        }
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val target = minutes(context)
        if (
            !AutoOrganizeStore.enabled(context) ||
            !ReleaseCapabilities.automaticOrganizerAllowed ||
            target == 0 ||
            AutoOrganizeStore.rules(context).none { it.enabled }
        ) {
            scheduler.cancel(JOB_ID)
            return
        }
        // For example, 15 minutes gives a periodic interval of 900000 ms.
        val interval = target * 60_000L
        val pending = scheduler.getPendingJob(JOB_ID)
        // A pending job with the same interval is kept rather than replaced.
        if (pending != null && pending.intervalMillis == interval) return
        val job = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, AutoOrganizeJobService::class.java),
        ).setPeriodic(interval).setPersisted(true).build()
        scheduler.schedule(job)
    }
}
