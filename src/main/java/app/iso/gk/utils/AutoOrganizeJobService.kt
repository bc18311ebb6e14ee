/*
 * Runs the automatic organizer as a scheduled background job. When the release allows it, a
 * coroutine on the main dispatcher runs two organizer passes four seconds apart. It then saves
 * when the run ended and how many items the second pass moved, and reports completion to the
 * scheduler. Otherwise the schedule is resynced and the job ends at once.
 */
package app.iso.gk.utils

import android.app.job.JobParameters
import android.app.job.JobService

import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.viewmodel.MoveMediaViewModel

import dagger.hilt.android.AndroidEntryPoint

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint(JobService::class)
class AutoOrganizeJobService : Hilt_AutoOrganizeJobService() {

    @Inject lateinit var favorites: FavoritesRepository

    private var job: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope lasts until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onStartJob(params: JobParameters): Boolean {
        if (!ReleaseCapabilities.automaticOrganizerAllowed) {
            AutoOrganizeSchedule.sync(this)
            // Returning false tells the system no work is still running, so jobFinished is not
            // needed.
            return false
        }
        val moveViewModel = MoveMediaViewModel(application, favorites)
        job = scope.launch {
            var failed = false
            try {
                val runner = AutoOrganizeRunner(applicationContext, moveViewModel)
                runner.tick()
                delay(4_000)
                // Only the second pass's count is saved; the first pass's return value is ignored.
                val moved = runner.tick()
                applicationContext.getSharedPreferences("auto_organize", MODE_PRIVATE).edit()
                    .putLong("last_background_run", System.currentTimeMillis())
                    .putInt("last_background_moved", moved)
                    .apply()
            } catch (error: CancellationException) {
                // Rethrown so a cancelled run is not counted as failed; jobFinished is then
                // skipped, since onStopJob has already answered the system.
                throw error
            } catch (_: Exception) {
                failed = true
            }
            // A failed run asks the system to reschedule the job
            jobFinished(params, failed)
        }
        // Returning true means the job stays active until the coroutine calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        // Returning true asks the system to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
