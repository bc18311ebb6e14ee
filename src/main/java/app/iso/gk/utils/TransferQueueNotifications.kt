package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.iso.gk.R
import app.iso.gk.ui.MainActivity

/** The ongoing notification of the transfer queue, and opening the queue from it. */
object TransferQueueNotifications {
    private const val ID = 4203
    private const val CHANNEL = "move_queue"

    fun notification(app: Application): Notification {
        val waiting = MoveQueue.pendingCount
        val open = Intent(app, MainActivity::class.java)
            .putExtra("showTransferQueue", true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle("Transfer queue")
            .setContentText(if (waiting == 1) "1 transfer waiting or running" else "$waiting transfers waiting or running")
            .setContentIntent(PendingIntent.getActivity(app, ID, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    /** Reposts the notification with the current count, or removes it once the queue is empty. */
    fun refresh(app: Application) {
        if (MoveQueue.pendingCount > 0) AppNotifications.post(app, ID, notification(app))
        else NotificationManagerCompat.from(app).cancel(ID)
    }

    /** Shows the progress of the first queued or running transfer. */
    fun showQueue(activity: Activity) {
        TransferProgress.reveal()
        TransferProgress.activeQueuedTransfers().firstOrNull()?.let { ActiveOperationDock.openTransferProgress(it.id) }
    }
}
