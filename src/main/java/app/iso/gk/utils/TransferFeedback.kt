/*
 * Registers once per process for every activity's lifecycle, so transfer completion notices and
 * conflict prompts appear on whichever activity is in front. Each FragmentActivity gets a
 * TransferCompletion.Presenter, which is rendered on resume and cleared on pause or destroy.
 * Conflict requests from TransferConflicts.pending are observed per activity and shown as a
 * TransferConflictSheet through installConflicts. Work is posted to the main-thread handler so it
 * runs after the current lifecycle callback returns.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.iso.gk.ui.offcanvas.TransferConflictSheet
import java.util.WeakHashMap

/** Presents global transfer completion and conflict decisions above the live activity. */
object TransferFeedback {
    /**
     * Stops a second install from registering a duplicate set of callbacks.
     */
    private var installed = false

    fun install(app: Application) {
        if (installed) return
        installed = true
        // Activities are held as weak keys, so an entry does not by itself keep an activity alive.
        val presenters = WeakHashMap<Activity, TransferCompletion.Presenter>()
        val handler = Handler(Looper.getMainLooper())
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is FragmentActivity) {
                    presenters[activity] = TransferCompletion.Presenter(activity)
                    // The observer is bound to this activity's lifecycle. A non-null request
                    // schedules the sheet check on the main thread.
                    TransferConflicts.pending.observe(activity) { request ->
                        if (request != null) handler.post { installConflicts(activity) }
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // The extra is a one-shot request: removing it stops a later resume from reopening
                // progress, and the dock opens only for a transfer that is not done.
                if (activity.intent.getBooleanExtra("showTransferProgress", false)) {
                    activity.intent.removeExtra("showTransferProgress")
                    TransferProgress.state.value
                        ?.takeUnless { it.done }
                        ?.let { ActiveOperationDock.openTransferProgress(it.id) }
                }
                // Posting lets the resume finish first, so the RESUMED check in installConflicts
                // can pass.
                handler.post {
                    presenters[activity]?.render()
                    TransferProgress.tick()
                    if (activity is FragmentActivity) installConflicts(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) {
                // Clears the notice so it is not left on an activity that is leaving the
                // foreground.
                presenters[activity]?.clear()
            }

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                // Drops the map entry and clears the presenter in one step.
                presenters.remove(activity)?.clear()
            }
        })
    }

    private fun installConflicts(activity: FragmentActivity) {
        // Shows the sheet only while an answer is still awaited, the activity is resumed, and its
        // state is not saved, since a synchronous commit after save fails. The tag check stops the
        // observer path and the resume path from stacking two sheets.
        if (TransferConflicts.pending.value?.answer?.isCompleted == false &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !activity.supportFragmentManager.isStateSaved &&
            activity.supportFragmentManager.findFragmentByTag("transfer-conflict") == null
        ) {
            // showNow commits synchronously, so a follow-up tag lookup already finds this sheet.
            TransferConflictSheet().showNow(activity.supportFragmentManager, "transfer-conflict")
        }
    }
}
