/*
 * Keeps a foreground notification in step with BackupRestoreModel.current while archive work runs.
 * onCreate creates the channel and calls startForeground. It then subscribes one shared observer
 * to the model's busy, status and operationProgress. Each change runs update, which reposts the
 * notification while busy is true and otherwise removes it and stops the service. onDestroy
 * unsubscribes that same observer.
 */
package app.iso.gk.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer

import app.iso.gk.R
import app.iso.gk.ui.BackupRestoreActivity
import app.iso.gk.ui.BackupRestoreModel

/** Foreground notification for archive work that outlives the visible Activity. */
class BackupOperationService : Service() {
    /**
     * This is a getter, so each use reads whichever model is current at that moment, and the
     * result may be null.
     */
    private val model get() = BackupRestoreModel.current
    /**
     * Kept in a field so that onDestroy removes the same instance that onCreate added.
     */
    private val changed = Observer<Any?> { update() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts the first notification on it.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Backup and restore", NotificationManager.IMPORTANCE_LOW))
        startForeground(ID, notification())
        model?.run {
            busy.observeForever(changed)
            status.observeForever(changed)
            operationProgress.observeForever(changed)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start request refreshes or ends the notification at once. START_NOT_STICKY means
        // the system does not restart the service after killing it.
        update()
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val status = model
        val progress = status?.operationProgress?.value
        val open = Intent(this, BackupRestoreActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle("Backup & restore")
            .setContentText(progress?.label() ?: status?.status?.value ?: "Preparing…")
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    ID,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setProgress(1000, progress?.value ?: 0, progress == null || progress.indeterminate)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    private fun update() {
        if (model?.busy?.value == true) getSystemService(NotificationManager::class.java).notify(ID, notification())
        else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Runs when the system ends the foreground time allowance, and the model's work is
        // interrupted before the service stops.
        model?.interrupt()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        model?.run {
            busy.removeObserver(changed)
            status.removeObserver(changed)
            operationProgress.removeObserver(changed)
        }
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "backup_restore"
        const val ID = 4215
    }
}
