/*
 * Builds the delete progress, completion and cancel notifications and posts all of them under one
 * notification id. Each one therefore replaces the previous notification, and cancel removes
 * whichever is shown. Every builder goes through post, which returns silently when permission is
 * missing. Otherwise post sets the color, registers the channels through AppNotifications and
 * posts the notification, ignoring any failure.
 */
package app.iso.gk.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.iso.gk.R

object DeleteNotificationHelper {
    private const val CHANNEL_ID = "delete_progress"
    const val NOTIFICATION_ID = 4201
    fun showProgress(context: Context, deleted: Int, total: Int, indeterminate: Boolean = false) {
        // A total of 0 or 1 uses the single-item text with no counts.
        val contentText = if (total <= 1) context.getString(R.string.delete_notification_single_progress)
            else context.getString(R.string.delete_notification_progress, deleted, total)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_delete)
            .setContentTitle(context.getString(R.string.delete_notification_title)).setContentText(contentText)
            .setOnlyAlertOnce(true).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(total.coerceAtLeast(1), deleted.coerceAtLeast(0), indeterminate)
        post(context, builder)
    }
    fun showComplete(context: Context, total: Int) {
        val text = context.resources.getQuantityString(R.plurals.delete_notification_complete, total, total)
        // The completion uses a different channel id but the same notification id; it is not
        // ongoing and auto-cancels when tapped.
        val builder = NotificationCompat.Builder(context, "delete_complete").setSmallIcon(R.drawable.ic_delete)
            .setContentTitle(context.getString(R.string.delete_notification_title)).setContentText(text)
            .setOngoing(false).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
        post(context, builder)
    }
    fun showCanceled(context: Context) { val b = NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_delete).setContentTitle(context.getString(R.string.delete_notification_title)).setContentText(context.getString(R.string.delete_notification_canceled)).setOngoing(false).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT); post(context, b) }
    fun cancel(context: Context) { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }

    private fun post(context: Context, builder: NotificationCompat.Builder) {
        if (!canPostNotifications(context)) return
        builder.setColor(0xffe53935.toInt())
        createChannel(context)
        // runCatching swallows any exception thrown while posting, so a failed notification never
        // interrupts the delete.
        runCatching { AppNotifications.post(context, NOTIFICATION_ID, builder.build()) }
    }

    /**
     * Before Android 13 no runtime notification permission exists, so this is true there.
     */
    fun canPostNotifications(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    private fun createChannel(context: Context) { AppNotifications.register(context) }
}
