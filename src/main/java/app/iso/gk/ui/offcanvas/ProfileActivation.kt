/*
 * Runs one profile activation for an activity: GalleryProfiles.activate runs on the IO dispatcher,
 * and then done runs back in the lifecycle scope if the activity is still alive. A weakly keyed
 * set marks each activity with a run in progress, so overlapping calls for the same host are
 * dropped. On failure the error is reported and a toast is shown.
 */
package app.iso.gk.ui.offcanvas

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.GalleryProfiles
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs at most one profile activation per activity at a time. */
object ProfileActivation {
    /**
     * Weak keys let a destroyed activity drop out of the set, and add returns false when that host
     * already has a run in progress.
     */
    private val pending = Collections.newSetFromMap(WeakHashMap<FragmentActivity, Boolean>())

    fun switch(host: FragmentActivity, id: String, done: () -> Unit) {
        // pending.add is checked last, so a host is marked only when every other check passes.
        if (host.isFinishing || host.isDestroyed ||
            !BackupReadOnly.allow(host) || !pending.add(host)
        ) return
        host.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { GalleryProfiles.activate(host, id) }
                if (!host.isFinishing && !host.isDestroyed) done()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine instead of
                // being reported as a failed switch.
                throw e
            } catch (e: Exception) {
                AppDiagnostics.report("profile.switch.failed", e)
                // The activity and the backup check are tested again because either may have
                // changed during the IO step.
                if (!host.isFinishing && !host.isDestroyed && BackupReadOnly.allow(host)) {
                    Toast.makeText(
                        host, R.string.profile_switch_save_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Clearing here frees the host after success, failure or cancellation alike.
                pending.remove(host)
            }
        }
    }
}
