/*
 * Posts, replaces and cancels notifications for plugin operations. Each one is keyed by the
 * caller's tag plus one fixed id, so the completion notification for a tag replaces its progress
 * notification in place. Both posting paths return quietly when canPostNotifications is false, and
 * they call AppNotifications.register before notify. Tapping either notification starts the
 * supplied intent as an activity.
 */
package app.iso.gk.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.iso.gk.R

object PluginOperationNotifications {
    private const val NOTIFICATION_ID = 47900

    /**
     * The request code is the hash of the intent's URI form, extras included. Different intents
     * therefore usually get separate PendingIntents, while FLAG_UPDATE_CURRENT refreshes an equal
     * one.
     */
    private fun open(context: Context, intent: Intent): PendingIntent = PendingIntent.getActivity(
        context,
        intent.toUri(0).hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    fun progress(
        context: Context,
        tag: String,
        title: String,
        text: String,
        current: Int = 0,
        total: Int = 0,
        intent: Intent,
    ) {
        if (!DeleteNotificationHelper.canPostNotifications(context)) return
        AppNotifications.register(context)
        // A total of 0 or less gives an indeterminate bar with max 0. Otherwise current is clamped
        // into 0..total, so current 12 with total 10 shows a full bar.
        val max = total.coerceAtLeast(0)
        val determinate = total > 0
        context.getSystemService(NotificationManager::class.java).notify(
            tag,
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, "plugin_progress")
                .setSmallIcon(R.drawable.ic_automation)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open(context, intent))
                .setProgress(max, current.coerceIn(0, max), determinate.not())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .build(),
        )
    }

    /**
     * Uses a separate channel and drops the ongoing flag, so the result can be swiped away and
     * cancels itself when tapped.
     */
    fun complete(
        context: Context,
        tag: String,
        title: String,
        text: String,
        intent: Intent,
    ) {
        if (!DeleteNotificationHelper.canPostNotifications(context)) return
        AppNotifications.register(context)
        context.getSystemService(NotificationManager::class.java).notify(
            tag,
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, "plugin_complete")
                .setSmallIcon(R.drawable.ic_automation)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open(context, intent))
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * Removes whichever notification the tag currently holds, without the permission check.
     */
    fun cancel(context: Context, tag: String) =
        context.getSystemService(NotificationManager::class.java).cancel(tag, NOTIFICATION_ID)
}
