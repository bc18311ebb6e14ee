/*
 * Runs as a foreground service whose notification mirrors the duplicate scan session. onCreate
 * goes foreground and observes the session's progress and changes; each change reposts the
 * notification while a scan is active, or removes it and stops the service once none is.
 */
package app.iso.gk.utils

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import app.iso.gk.R
import app.iso.gk.ui.MainActivity

/** Foreground service that keeps duplicate scans running while one is active. */
class DuplicateScanService : Service() {
    /**
     * One observer instance serves both LiveData sources, so onDestroy can remove the same object
     * from each.
     */
    private val changed = Observer<Any?> { update() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AppNotifications.register(this)
        startForeground(ID, notification())
        // observeForever needs no lifecycle owner, so these observers stay attached until
        // onDestroy removes them.
        DuplicateScanSession.progress.observeForever(changed)
        DuplicateScanSession.changes.observeForever(changed)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        update()
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val state = DuplicateScanSession.progress.value
        // Single-top with clear-top hands this intent to an existing MainActivity rather than
        // stacking a new one.
        val open = Intent(this, MainActivity::class.java)
            .putExtra("openDuplicateResults", true)
            .putExtra("duplicateScanId", DuplicateScanSession.progressRequestId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A missing state or zero total makes setProgress below show an indeterminate bar.
        val total = state?.scanTotal ?: 0
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_duplicates)
            .setContentTitle("Duplicate scan")
            .setContentText(state?.message?.takeIf { it.isNotBlank() } ?: "Preparing…")
            .setContentIntent(
                PendingIntent.getActivity(this, ID, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            .setProgress(total, state?.scanned ?: 0, total <= 0)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(true)
            .build()
    }

    // The service lasts while a scan holds the active slot; a paused or finished scan frees it.
    private fun update() {
        if (DuplicateScanSession.active.isNotEmpty()) AppNotifications.post(this, ID, notification())
        else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Pausing saves progress, so the scans can resume once the app is back in front.
        DuplicateScanSession.pauseActive()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        DuplicateScanSession.progress.removeObserver(changed)
        DuplicateScanSession.changes.removeObserver(changed)
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "duplicate_scan"
        /**
         * Used as both the notification id and the PendingIntent request code.
         */
        const val ID = 4214
    }
}
