/*
 * Keeps in-memory approval requests for batches of files from peers and asks the user about them
 * one at a time, through a notification and a dialog on the resumed activity. create registers a
 * request and schedules its UI on the main thread. answer, close and lazy expiry in status settle
 * a request, after which its UI is cleared and the next pending request is shown. install must run
 * first because the UI code uses the stored application.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AppLock
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Batch consent for incoming script or app files from sync peers. In-memory only. */
object SyncRiskConsent : Application.ActivityLifecycleCallbacks {
    class Request(
        val peer: String,
        val device: String,
        val batch: SyncRiskBatch,
    ) {
        val id = UUID.randomUUID().toString()
        /**
         * Measured on elapsedRealtime, so wall-clock changes do not shift the ten-minute window.
         */
        val expires = SystemClock.elapsedRealtime() + SyncRiskBatch.approvalMillis
        /**
         * Moves from pending to accepted or skipped at most once, while close sets closed at any
         * time.
         */
        @Volatile var decision = "pending"
            internal set
        val files get() = batch.files
    }

    /**
     * Requests leave this map only through close, so answered ones stay here until then.
     */
    private val pending = ConcurrentHashMap<String, Request>()
    private val main = Handler(Looper.getMainLooper())
    private var foreground = WeakReference<Activity?>(null)
    /**
     * dialog and shown are touched only on the main thread, from posted work and lifecycle
     * callbacks.
     */
    private var dialog: AlertDialog? = null
    private var shown: String? = null
    private lateinit var application: Application

    fun install(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    fun create(peer: String, device: String, files: List<SyncRiskBatch.File>): Request {
        val r = Request(peer, device, SyncRiskBatch(files))
        pending[r.id] = r
        main.post { notify(r); show() }
        return r
    }

    fun status(r: Request): String {
        // Expiry is applied lazily: the first status call after the deadline records the request
        // as skipped.
        if (r.decision == "pending" && SystemClock.elapsedRealtime() >= r.expires) answer(r, false)
        return r.decision
    }

    fun answer(r: Request, accept: Boolean) {
        // Locking on the request makes the first answer win; later answers, and answers after
        // close, return here.
        synchronized(r) {
            if (r.decision != "pending") return
            // An accept that arrives after the deadline is stored as skipped.
            r.decision = if (accept && SystemClock.elapsedRealtime() < r.expires) "accepted" else "skipped"
        }
        main.post { clearUi(r); show() }
    }

    fun close(r: Request?) {
        r ?: return
        pending.remove(r.id)
        // Overwrites any earlier decision, so permits returns false from here on.
        synchronized(r) { r.decision = "closed" }
        main.post { clearUi(r); show() }
    }

    fun permits(r: Request?, path: String, hash: String, size: Long): Boolean =
        r != null && status(r) == "accepted" && r.batch.permits(path, hash, size)

    private fun clearUi(r: Request) {
        // The tag and id match those used in notify, so only this request's notification is
        // removed.
        application.getSystemService(NotificationManager::class.java).cancel(r.id, 47849)
        if (shown == r.id) { dialog?.dismiss(); dialog = null; shown = null }
    }

    private fun notify(r: Request) {
        // The posted call may run after the request was closed or answered, and then no
        // notification is raised.
        if (pending[r.id] !== r || r.decision != "pending") return
        val manager = application.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("sync_file_approval", "Sync file approval", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(application, MainActivity::class.java)
            .putExtra("showDeviceSync", true)
            .putExtra("sync.peer", r.peer)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is derived from the id's hash, so different requests usually get
        // separate PendingIntents.
        val pending = PendingIntent.getActivity(
            application, r.id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A failure to post the notification is ignored; the request stays pending.
        runCatching {
            manager.notify(
                r.id, 47849,
                NotificationCompat.Builder(application, "sync_file_approval")
                .setSmallIcon(R.drawable.ic_move)
                .setContentTitle("Review incoming scripts or apps")
                .setContentText("${r.device} · ${r.files.size} files need your approval")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build(),
            )
        }
    }

    private fun show() {
        val activity = foreground.get() ?: return
        // At most one dialog is open at a time; other requests wait until it clears.
        if (activity.isFinishing || activity.isDestroyed || !AppLock.canAccess(activity) || dialog != null) return
        // Calling status here also expires stale requests. ConcurrentHashMap keeps no insertion
        // order, so the chosen request need not be the oldest.
        val r = pending.values.firstOrNull { status(it) == "pending" } ?: return
        shown = r.id
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            addView(TextView(activity).apply {
                text = "${r.device} wants to transfer scripts or installable apps. Accept saves these files only; it does not run or install them. Skip keeps the originals and continues ordinary files. This choice applies to this batch."
            })
            val files = ListView(activity)
            files.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, r.files.map {
                "${it.path} · ${Formatter.formatFileSize(activity, it.size)}"
            })
            addView(files, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.35f).toInt(),
            ))
        }
        dialog = MaterialAlertDialogBuilder(activity).setTitle("Accept incoming files?").setView(content)
            .setNegativeButton("Skip") { _, _ -> answer(r, false) }
            .setPositiveButton("Accept") { _, _ -> answer(r, true) }
            .setCancelable(false).create().also { it.show() }
    }

    override fun onActivityResumed(activity: Activity) { foreground = WeakReference(activity); show() }
    override fun onActivityPaused(activity: Activity) {
        // Dismissing here leaves the request pending, so its dialog appears again on the next
        // resumed activity.
        if (foreground.get() === activity) { foreground.clear(); dialog?.dismiss(); dialog = null; shown = null }
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
