/*
 * Keeps scheduled-backup settings and status in private SharedPreferences, and books one persisted
 * JobScheduler job for the next daily run. schedule reads enabled, folder and minutes to decide
 * whether to cancel, keep or replace that job, which runs BackupScheduleJobService. Status is
 * saved with this process's owner id so that lastResult can render it through
 * ScheduledBackupStatus.display.
 */
package app.iso.gk.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.util.Calendar
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BackupSchedule {
    /**
     * Random for each process, so a status written by an earlier process carries a different
     * owner.
     */
    internal val statusOwner = UUID.randomUUID().toString()
    const val JOB = 4216
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("backup_schedule", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", false)
    fun folder(c: Context) = prefs(c).getString("folder", "") ?: ""
    fun days(c: Context) = prefs(c).getInt("days", 5).coerceIn(1, 365)
    fun replace(c: Context) = prefs(c).getBoolean("replace", false)
    /**
     * Minutes past midnight. 1439 is 23:59.
     */
    fun minutes(c: Context) = prefs(c).getInt("minutes", 120).coerceIn(0, 1439)
    fun lastResult(c: Context) = prefs(c)
        .getString("lastResult", null)
        ?.let { ScheduledBackupStatus.display(ScheduledBackupStatus.Entry(prefs(c).getString("statusPhase", "").orEmpty(), prefs(c).getString("statusOwner", "").orEmpty(), it), statusOwner) }
    internal suspend fun persistStatus(c: Context, entry: ScheduledBackupStatus.Entry) = withContext(Dispatchers.IO) {
        // commit writes synchronously, which is why this runs on the IO dispatcher. A false result
        // throws.
        check(prefs(c).edit().putString("statusPhase", entry.phase).putString("statusOwner", entry.owner).putString("lastResult", entry.message).commit()) { "Could not save scheduled backup status" }
    }
    internal fun directory(c: Context) = File(folder(c)).canonicalFile.also {
        require(it.isDirectory && it.canWrite()) { "Backup destination is unavailable" }
    }
    fun schedule(c: Context, retry: Boolean = false, replaceExisting: Boolean = true) {
        val js = c.getSystemService(JobScheduler::class.java)
        // If the feature is disabled or no folder is set, any pending job is cancelled.
        if (!enabled(c) || folder(c).isBlank()) { js.cancel(JOB); return }
        if (!replaceExisting && js.getPendingJob(JOB) != null) return
        val now = System.currentTimeMillis()
        // For example, minutes 120 checked at 14:00 gives 02:00 today. That time has passed, so
        // the run moves to 02:00 tomorrow.
        val cal = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, minutes(c) / 60); set(Calendar.MINUTE, minutes(c) % 60); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); if (timeInMillis <= now) add(Calendar.DATE, 1) }
        // A retry waits a fixed 15 minutes instead of the daily slot.
        val delay = if (retry) 15 * 60_000L else cal.timeInMillis - now
        val job = JobInfo.Builder(JOB, ComponentName(c, BackupScheduleJobService::class.java)).setMinimumLatency(delay).setPersisted(true).build()
        check(js.schedule(job) == JobScheduler.RESULT_SUCCESS) { "Android could not schedule backup" }
    }
}
