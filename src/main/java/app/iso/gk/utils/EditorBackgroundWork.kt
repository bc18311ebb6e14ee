/*
 * Tracks an editor activity's work by polling its callbacks every 500 ms on the main thread, and
 * adds a button that lets the user leave the work running in the background. While in the
 * background, each poll publishes a progress entry into the shared edits map and an ongoing
 * notification into the shared jobs map. The service stays running while any job remains in that
 * map. Work counts as finished after two idle polls in a row; its dock entry is then removed, and
 * a background run also gets a completion notification whose wording depends on the flags set by
 * failure() and saved(). The activity's lifecycle drives the rest: onResume runs a deferred
 * whenVisible action, and onDestroy stops polling and drops this instance's job.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.edit.PhotoEditActivity
import app.obvoto.shared.controls.CountOperation
import app.obvoto.shared.controls.DialogPlugin
import com.google.android.material.color.MaterialColors

/**
 * The constructor lambdas are read again on every poll: working decides running versus idle, stage
 * and percent feed the displayed text and bar, and onContinue runs once the user picks background
 * mode.
 */
class EditorBackgroundWork(
    private val activity: AppCompatActivity,
    private val working: () -> Boolean,
    private val stage: () -> String,
    private val percent: () -> Int? = { null },
    private val onContinue: () -> Unit = {}
) : LifecycleOwner, DefaultLifecycleObserver {
    private val registry = LifecycleRegistry(this)
    private val handler = Handler(Looper.getMainLooper())
    // Each instance takes the next number from the shared counter, starting at 7400. It serves as
    // both notification id and PendingIntent request code, so two editors keep separate
    // notifications.
    private val id = nextId++
    private val kind = if (activity is PhotoEditActivity) CountOperation.PHOTO_EDIT else CountOperation.VIDEO_EDIT
    // Counts work sessions and is part of key, so a second session gets a new entry, e.g.
    // editor:7400:1 then editor:7400:2.
    private var run = 0
    private var active = false
    private var background = false
    private var autoSave = false
    private var saved = false
    private var failed = false
    private var hiddenTicks = 0
    private var lastStage = "Processing media"
    private var onReturn: (() -> Unit)? = null
    // Registered while the object is constructed; once the permission result arrives, the
    // notification is republished if background work is still active.
    private val permission: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (background && active) publish()
        }
    // Targets this same editor class, and the single-top and reorder flags bring the existing
    // editor forward instead of stacking a new one.
    private val openIntent = Intent(activity.intent)
        .setClass(activity, activity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

    private val poll = object : Runnable {
        override fun run() {
            if (working()) {
                hiddenTicks = 0
                // The first running poll of a session announces the start, bumps run and clears
                // the outcome flags left from an earlier session.
                if (!active) {
                    DuplicateScanCompletion.success(
                        kind.label,
                        (if (kind == CountOperation.PHOTO_EDIT) DialogPlugin.PHOTO_EDIT else DialogPlugin.VIDEO_EDIT).startedTitle()
                    )
                    run++
                    active = true
                    failed = false
                    saved = false
                    AppNotifications.register(activity)
                }
                lastStage = stage().ifBlank { "Processing media" }
                if (background) publish()
            } else if (active) {
                // Work counts as finished only after two idle polls in a row
                hiddenTicks++
                if (hiddenTicks >= 2) {
                    removeProgress()
                    active = false
                    if (background) {
                        // The job is dropped before syncService so the service can stop when no
                        // other editor still has a job.
                        jobs -= id
                        syncService()
                        autoSave = false
                        background = false
                        // failed is checked first, so a failure wins even if saved was also set.
                        val message =
                            if (failed) "Processing failed. Tap to return to the editor."
                            else if (saved) "Saved to obvoTo/obvoTo Edits. Tap to open the editor."
                            else "Processing finished. Tap to review the result in the editor."
                        notify(
                            NotificationCompat.Builder(activity, "editor_complete").setContentTitle(
                                if (failed) "Media processing failed"
                                else if (saved) "Edited media saved"
                                else "Media processing finished"
                            ).setContentText(message).setAutoCancel(true)
                        )
                    }
                }
            }
            // Reschedules itself in every state until onDestroy removes the callback.
            handler.postDelayed(this, 500L)
        }
    }

    // True only when the user sent the work to the background and the editor is below STARTED,
    // i.e. not visible.
    val isAway: Boolean
        get() = background && !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    init {
        // This object's own lifecycle stays STARTED until onDestroy moves it to DESTROYED.
        registry.currentState = Lifecycle.State.STARTED
        activity.lifecycle.addObserver(this)
        handler.post(poll)
    }

    override val lifecycle: Lifecycle
        get() = registry

    // Returns the flag and clears it, so only the first caller after continuing in background gets
    // true.
    fun consumeAutoSave(): Boolean = autoSave.also { autoSave = false }

    fun saved() {
        saved = true
        // Clearing autoSave keeps a finished save from being triggered again.
        autoSave = false
    }

    fun failure() {
        failed = true
    }

    fun whenVisible(action: () -> Unit) {
        // Only one deferred action is kept; a second call while hidden replaces the first.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) action() else onReturn = action
    }

    override fun onResume(owner: LifecycleOwner) {
        val action = onReturn
        // Cleared before invoking, so the action runs once even if it causes another resume.
        onReturn = null
        action?.invoke()
    }

    fun addButton(container: LinearLayout) {
        container.addView(Button(activity).apply {
            text = "Continue in background"
            isAllCaps = false
            setOnClickListener {
                if (!working()) return@setOnClickListener
                AppNotifications.register(activity)
                this@EditorBackgroundWork.background = true
                active = true
                autoSave = true
                lastStage = stage()
                onContinue()
                publish()
                // On Android 13 and later, posting needs a runtime grant; the permission callback
                // republishes once the user allows it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !DeleteNotificationHelper.canPostNotifications(activity)) {
                    permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                Toast.makeText(
                    activity,
                    "Keep obvoTo open. Do not close or force-stop it while processing. Tap the notification to return.",
                    Toast.LENGTH_LONG
                ).show()
                activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        })
        container.addView(TextView(activity).apply {
            text = "You can browse obvoTo while this finishes. Keep the app open until processing completes."
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface))
            gravity = Gravity.CENTER
        })
    }

    private fun notify(builder: NotificationCompat.Builder) {
        // Without permission, completion notifications are skipped.
        if (!DeleteNotificationHelper.canPostNotifications(activity)) return
        activity.getSystemService(NotificationManager::class.java).notify(
            id,
            builder.setSmallIcon(R.drawable.ic_copy_media).setContentIntent(pending()).build()
        )
    }

    private fun publish() {
        // Percent is clamped to 0..99 so running work never shows as complete, e.g. 120 shows 99
        // and -5 shows 0; null makes the bar indeterminate at 0.
        edits[key] = Edit(kind, lastStage, percent()?.coerceIn(0, 99), pending())
        ActiveOperationDock.refresh()
        val progress = NotificationCompat.Builder(activity, "editor_processing")
            .setSmallIcon(R.drawable.ic_copy_media)
            .setContentIntent(pending())
            .setContentTitle("Processing media")
            .setContentText(lastStage + percent()?.let { " · ${it.coerceIn(0, 99)}%" }.orEmpty())
            .setProgress(100, percent()?.coerceIn(0, 99) ?: 0, percent() == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
        // Stored before syncService so the service sees a non-empty jobs map.
        jobs[id] = progress.build()
        syncService()
        if (DeleteNotificationHelper.canPostNotifications(activity)) {
            activity.getSystemService(NotificationManager::class.java).notify(id, jobs.getValue(id))
        }
        activity.getSystemService(NotificationManager::class.java)
            .notify(7399, jobs.getValue(id))
    }

    // run only changes when a session starts, so removeProgress at the end of a session removes
    // that same session's key.
    private val key get() = "editor:$id:$run"
    // Using id as request code keeps each editor's PendingIntent separate, and FLAG_UPDATE_CURRENT
    // refreshes it with openIntent.
    private fun pending() = PendingIntent.getActivity(
        activity,
        id,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun removeProgress() {
        if (edits.remove(key) != null) ActiveOperationDock.refresh()
    }

    private fun syncService() {
        val intent = Intent(activity, EditorProcessingService::class.java)
        if (jobs.isEmpty()) {
            activity.stopService(intent)
        } else if (!serviceRequested) {
            serviceRequested = true
            runCatching { ContextCompat.startForegroundService(activity, intent) }
                .onFailure { serviceRequested = false }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Teardown removes the dock entry, stops polling, ends this lifecycle and drops the job so
        // the service may stop, then warns if background work was still running.
        removeProgress()
        handler.removeCallbacks(poll)
        registry.currentState = Lifecycle.State.DESTROYED
        jobs -= id
        syncService()
        if (active && background) {
            notify(
                NotificationCompat.Builder(activity, "editor_complete").setContentTitle("Editor closed")
                    .setContentText("Processing may not have finished. Reopen the editor to check.").setAutoCancel(true)
            )
        }
    }

    // Snapshot of one session that the dock reads: operation kind, stage text, clamped percent or
    // null, and the intent to reopen the editor.
    data class Edit(
        val kind: CountOperation,
        val stage: String,
        val percent: Int?,
        val open: PendingIntent
    )

    companion object {
        /**
         * Shared by every instance and touched from main-thread code; LinkedHashMap keeps entries
         * in insertion order.
         */
        internal val edits = LinkedHashMap<String, Edit>()
        internal val jobs = LinkedHashMap<Int, Notification>()
        private var nextId = 7400
        internal var serviceRequested = false
    }
}
