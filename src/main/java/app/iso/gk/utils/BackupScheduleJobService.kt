/*
 * Runs a scheduled backup as an Android job. onStartJob launches a coroutine that, inside
 * ScheduledBackupStatus.run and the shared BackupRestoreModel, writes a backup file on the IO
 * dispatcher, adds it to a JSON ledger in preferences, then prunes expired ledger entries. The
 * coroutine finishes the job itself and schedules the next run, flagged for retry when run returns
 * false or an exception is caught. onStopJob and onDestroy cancel the work.
 */
package app.iso.gk.utils

import android.app.job.JobParameters
import android.net.Uri
import android.util.Log
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.ui.BackupRestoreModel
import dagger.hilt.android.AndroidEntryPoint
import android.app.job.JobService
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@AndroidEntryPoint(JobService::class)
class BackupScheduleJobService : Hilt_BackupScheduleJobService() {
    @Inject lateinit var database: GalleryDatabase
    /**
     * SupervisorJob keeps a failed child from cancelling the whole scope; file work switches to
     * the IO dispatcher below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Tracked so onStopJob can cancel the in-flight backup.
    private var task: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false reports that no work is pending, so no jobFinished call is expected.
        if (!BackupSchedule.enabled(this)) return false
        // The backup runs asynchronously; the job is finished from the coroutine.
        task = scope.launch {
            val model = BackupRestoreModel.shared(application, database)
            val needsRetry = try {
                !ScheduledBackupStatus.run(
                    BackupSchedule.statusOwner,
                    { status -> BackupSchedule.persistStatus(this@BackupScheduleJobService, status) },
                ) {
                    model.scheduled { backup ->
                withContext(Dispatchers.IO) {
                    val directory = BackupSchedule.directory(this@BackupScheduleJobService)
                    // The random UUID keeps names unique even when two runs start in the same
                    // millisecond.
                    val nonce = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
                    val name = "obvoTo-$packageName-$nonce.obvoto"
                    val final = File(directory, name)
                    val categories = SettingsBackup.Category.entries
                        .filter { it != SettingsBackup.Category.FINGERPRINTS }.toSet()
                    // The leading dot and the .partial suffix keep the in-progress file distinct
                    // from finished backup names.
                    val partial = File(directory, ".$name.partial")
                    BackupSchedulePublication.writeAndPublish(
                        partial,
                        final,
                    ) {
                        backup.save(Uri.fromFile(partial), categories)
                    }
                    val now = System.currentTimeMillis()
                    val prefs = BackupSchedule.prefs(this@BackupScheduleJobService)
                    // A missing "owned" key parses as an empty ledger.
                    val registry = JSONArray(prefs.getString("owned", "[]"))
                    registry.put(
                        JSONObject()
                            .put("path", final.path)
                            .put("created", now)
                            .put("hash", digest(final)),
                    )
                    // commit writes synchronously and returns false on failure; check turns that
                    // into an exception caught below, which schedules a retry. The new file is
                    // recorded before pruning starts.
                    check(prefs.edit().putString("owned", registry.toString()).putLong("lastSuccess", now).commit())
                    // Only a registered file inside the backup directory whose digest still matches
                    // its ledger entry is deleted; every other entry stays in the registry.
                    val candidates = (0 until registry.length()).map(registry::getJSONObject)
                    val pruned = BackupRetention.expired(
                        candidates.map { entry -> BackupRetention.Entry(entry.getString("path"), entry.getLong("created")) },
                        final.path,
                        now,
                        BackupSchedule.days(this@BackupScheduleJobService),
                        BackupSchedule.replace(this@BackupScheduleJobService),
                    ).toSet()
                    val kept = JSONArray()
                    for (entry in candidates) {
                        val owned = File(entry.getString("path"))
                        // An entry stays when it has not expired, or when any guard fails: parent
                        // not the backup directory, non-canonical path, not a regular file, digest
                        // mismatch, or a failed delete. Short-circuiting means delete runs only
                        // after every guard passes.
                        if (owned.path !in pruned ||
                            (owned.parentFile?.canonicalFile != directory ||
                                owned.canonicalPath != owned.path ||
                                !owned.isFile ||
                                digest(owned) != entry.getString("hash")) ||
                            !owned.delete()
                        ) {
                            kept.put(entry)
                        }
                    }
                    check(prefs.edit().putString("owned", kept.toString()).commit())
                }
                    }
                }
            } catch (error: CancellationException) {
                // A cancelled job neither fails by itself nor enqueues a retry.
                throw error
            } catch (error: Exception) {
                Log.e("BackupSchedule", "Scheduled backup failed", error)
                // This value becomes needsRetry.
                true
            }
            // Passing false asks the system not to reschedule this job. The next run comes from
            // BackupSchedule.schedule. A cancelled coroutine never reaches this point, because the
            // CancellationException is rethrown.
            jobFinished(params, false)
            BackupSchedule.schedule(this@BackupScheduleJobService, needsRetry)
        }
        // True tells the system the job keeps running until jobFinished is called.
        return true
    }

    /**
     * Reads the file in 128 KiB chunks and returns the SHA-256 as 64 lowercase hex characters, the
     * same form stored in the ledger.
     */
    private fun digest(file: File) = MessageDigest.getInstance("SHA-256").let { digest ->
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Cancels any running backup, then asks for a reschedule only while scheduling is still
     * enabled.
     */
    override fun onStopJob(params: JobParameters) = task?.cancel().let { BackupSchedule.enabled(this) }

    override fun onDestroy() {
        // Cancelling the scope stops any backup still running when the service goes away.
        scope.cancel()
        super.onDestroy()
    }
}
