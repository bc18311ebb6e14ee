/*
 * Runs the Google Play in-app update check and the immediate-update prompt for one activity.
 * check() asks Play for update info at most once a minute and lets UpdatePolicy return a decision.
 * For any decision other than NONE it stores the info in pending, fetches highlights off the main
 * thread, then calls showPending(), which opens the prompt only when the policy, lifecycle, window
 * focus and app busy state all allow it. Pressing update queries Play again and starts the
 * immediate flow, and launchGeneration tags each attempt so that close() or a newer attempt turns
 * older callbacks into no-ops.
 */
package app.iso.gk.release

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.BuildConfig
import app.iso.gk.sync.SyncActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DuplicateDeleteQueue
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.TransferProgress
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles Play In-App Update checks and the update prompt for one activity.
 */
class PlayUpdateController(private val activity: AppCompatActivity) {
    /** Whether a Play update is currently known to be available. */
    val availableUpdate = MutableLiveData(false)
    /**
     * Created on first use by check() or the update button.
     */
    private val manager by lazy { AppUpdateManagerFactory.create(activity) }
    /**
     * Holds dismissedVersion and dismissedAt, which onCancel writes and check() and showPending()
     * read.
     */
    private val preferences by lazy { activity.getSharedPreferences("app_update_prompt", Context.MODE_PRIVATE) }
    /**
     * Info from the last successful check whose decision was not NONE; null means there is nothing
     * to prompt. It is cleared by close(), by a NONE decision and when Play reports no update.
     */
    private var pending: AppUpdateInfo? = null
    /**
     * Highlights for pending's version, replaced after each non-NONE check once the IO fetch
     * finishes.
     */
    private var pendingNotes: List<String> = emptyList()
    /**
     * True when the last decision was REQUIRED; passed to both the policy and the dialog.
     */
    private var required = false
    /**
     * Version code the user last cancelled, reloaded from preferences on each check that passes
     * the gates.
     */
    private var dismissedVersion = 0
    /** Set when the user explicitly asks to see the available update again. */
    private var userRequested = false
    /**
     * The prompt this controller owns; the launch callback compares it by identity to detect a
     * replaced or closed prompt.
     */
    private var dialog: UpdatePromptDialog? = null
    /**
     * True from pressing update until a flow result, retry, failure or close(); it blocks new
     * checks and prompts.
     */
    private var launching = false
    /**
     * Prevents overlapping Play queries; both listeners clear it.
     */
    private var checking = false
    /**
     * elapsedRealtime when the last query started, with 0 meaning no throttle. For example, a
     * check at 10_000 followed by one at 50_000 returns early, while one at 70_001 proceeds.
     */
    private var lastCheck = 0L
    /**
     * Incremented per launch attempt and by close(); callbacks carrying an older value are
     * ignored.
     */
    private var launchGeneration = 0L

    /**
     * Registered at construction because activity result launchers must be registered before the
     * activity starts.
     */
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
        // Whatever the result, clear the flag and zero the throttle so the following check
        // re-evaluates immediately.
        launching = false
        lastCheck = 0L
        check()
    }

    /**
     * Debug builds get no retry loop, and eligible() blocks their checks too.
     */
    init {
        if (!BuildConfig.DEBUG) {
            // Retry showing a pending prompt periodically while the activity is resumed.
            activity.lifecycleScope.launch {
                // repeatOnLifecycle cancels the loop when the activity drops below RESUMED and
                // restarts it on the next resume.
                activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    while (true) {
                        delay(5_000)
                        showPending()
                    }
                }
            }
        }
    }

    /**
     * True while a backup, sync, transfer or duplicate operation is in progress. A null transfer
     * state counts as idle, because null == false is false.
     */
    private fun busy() = BackupReadOnly.editScreen(activity.javaClass.name) ||
            BackupReadOnly.active ||
            SyncActivity.current.active ||
            TransferProgress.state.value?.done == false ||
            DuplicateDeleteQueue.isBusy ||
            DuplicateScanSession.runningRequests().isNotEmpty()

    /**
     * Returns false only for debug builds.
     */
    private fun eligible(): Boolean {
        if (BuildConfig.DEBUG) return false

        return true
    }

    fun check() {
        // Called first so an already pending prompt can appear even when this check is throttled
        // or blocked.
        showPending()
        if (!eligible() || checking || launching ||
            dialog?.isShowing == true ||
            (lastCheck != 0L && SystemClock.elapsedRealtime() - lastCheck < 60_000L)) {
            return
        }
        dismissedVersion = preferences.getInt("dismissedVersion", 0)
        checking = true
        lastCheck = SystemClock.elapsedRealtime()
        manager.appUpdateInfo.addOnSuccessListener { info ->
            checking = false
            // The result is dropped, but checking has already been cleared so later checks are not
            // stuck.
            if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener
            // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS counts as available so that an interrupted
            // immediate update can be resumed.
            val available = info.updateAvailability() in setOf(
                UpdateAvailability.UPDATE_AVAILABLE,
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            )
            // Passes the literal 78, Play's version code, availability, whether IMMEDIATE is
            // allowed, the priority, and true.
            val decision = UpdatePolicy.decide(
                78, info.availableVersionCode(), available,
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE), info.updatePriority(), true
            )
            // No update: drop the pending state and any prompt that is open.
            if (decision == UpdatePolicy.Decision.NONE) {
                pending = null
                availableUpdate.value = false
                userRequested = false
                dialog?.dismiss()
                dialog = null
            } else {
                required = decision == UpdatePolicy.Decision.REQUIRED
                pending = info
                availableUpdate.value = true
                // Notes are fetched on IO, and showPending then runs back on the main thread once
                // they are set.
                activity.lifecycleScope.launch {
                    pendingNotes = withContext(Dispatchers.IO) {
                        UpdateHighlights.fetch(info.availableVersionCode())
                    }
                    showPending()
                }
            }
        }.addOnFailureListener { failure ->
            checking = false
            // On failure the previous pending state is kept and offered again.
            Log.w("ObvoToUpdate", "Play update check unavailable", failure)
            showPending()
        }
    }

    /** Shows the already known update again without another Play check. */
    fun reopenAvailableUpdate() {
        // Only works when an earlier check left an update pending.
        if (pending == null || availableUpdate.value != true) return
        userRequested = true
        showPending()
    }

    fun showPending() {
        val info = pending ?: return
        // True when this same version was cancelled within the last 24 hours (86_400_000 ms). For
        // example, a cancel at T is still current at T+23h but not at T+25h.
        val dismissedCurrent = dismissedVersion == info.availableVersionCode() &&
            System.currentTimeMillis() - preferences.getLong("dismissedAt", 0L) < 86_400_000L
        if (!UpdatePolicy.shouldPrompt(required, userRequested, activity is MainActivity, dismissedCurrent)) return
        // Environment gates: not busy or launching, resumed and focused, and no other
        // DialogFragment is showing.
        if (busy() || launching || dialog?.isShowing == true || activity.isFinishing ||
            activity.isDestroyed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !activity.hasWindowFocus() ||
            activity.supportFragmentManager.fragments.any {
                it is DialogFragment &&
                    it.dialog?.isShowing == true
            }) return
        // The returned dialog is kept so the checks above and the launch callback can refer to it.
        dialog = UpdatePrompt.show(
            activity,
            required,
            pendingNotes,
            onUpdate = { prompt ->
                if (busy()) {
                    // The prompt stays open with its button enabled, so the user can press it
                    // again later.
                    Toast.makeText(
                        activity,
                        "Finish active transfers or backup before updating.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@show
                }
                launching = true
                val generation = ++launchGeneration
                prompt.updateEnabled = false
                // Query the update info again right before launching the flow.
                manager.appUpdateInfo.addOnSuccessListener launch@{ current ->
                    // Ignore callbacks from a superseded launch attempt.
                    if (generation != launchGeneration) return@launch
                    // The activity is gone, so only clear the flag; there is no prompt to
                    // re-enable.
                    if (activity.isFinishing || activity.isDestroyed) {
                        launching = false
                        return@launch
                    }
                    // Conditions changed while Play was queried, so re-enable the button silently
                    // instead of showing an error.
                    if (busy() || dialog !== prompt || !prompt.isShowing ||
                        !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
                        prompt.window?.decorView?.hasWindowFocus() != true
                    ) {
                        retry(prompt)
                        return@launch
                    }
                    // The update has vanished since it was offered: clear everything and close the
                    // prompt.
                    if (current.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                        launching = false
                        pending = null
                        availableUpdate.value = false
                        userRequested = false
                        prompt.dismiss()
                        return@launch
                    }
                    // Other states, or an update where IMMEDIATE is not allowed, leave the prompt
                    // open for another attempt.
                    if (current.updateAvailability() !in setOf(
                            UpdateAvailability.UPDATE_AVAILABLE,
                            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        ) || !current.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    ) {
                        retry(prompt)
                        return@launch
                    }
                    // A thrown exception is treated the same as a flow that did not start.
                    val started = runCatching {
                        manager.startUpdateFlowForResult(
                            current, launcher,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                        )
                    }.getOrDefault(false)
                    // launching stays true until the launcher's result callback clears it.
                    if (started) {
                        prompt.dismiss()
                        dialog = null
                    } else {
                        failed(prompt)
                    }
                }.addOnFailureListener {
                    // Query failures from superseded attempts are ignored.
                    if (generation == launchGeneration) failed(prompt)
                }
            },
            onCancel = {
                dismissedVersion = info.availableVersionCode()
                preferences.edit()
                    .putInt("dismissedVersion", dismissedVersion)
                    .putLong("dismissedAt", System.currentTimeMillis())
                    .apply()
                userRequested = false
                dialog = null
            }
        )
    }

    /**
     * Re-enables the update button and allows new checks and prompts.
     */
    private fun retry(prompt: UpdatePromptDialog) {
        launching = false
        prompt.updateEnabled = true
    }

    /**
     * The toast is shown only when the user can still see the prompt.
     */
    private fun failed(prompt: UpdatePromptDialog) {
        retry(prompt)
        if (!activity.isFinishing && !activity.isDestroyed &&
            prompt.isShowing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            Toast.makeText(
                activity,
                "Google Play could not start the update. Check your connection and try again.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Clearing pending stops the retry loop from reopening the prompt until a later check finds
     * the update again.
     */
    fun close() {
        // Invalidate any in-flight launch callback.
        launchGeneration++
        launching = false
        dialog?.dismiss()
        dialog = null
        pending = null
    }
}
