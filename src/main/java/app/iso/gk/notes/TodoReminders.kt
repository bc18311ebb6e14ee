/*
 * Turns stored reminders into wake-up alarms and notifications. Each reminder is identified by a
 * URI built from its profile and note. That URI is the alarm intent's data and also the
 * notification tag, so rescheduling replaces the earlier alarm, and cancel removes both the alarm
 * and any shown notification. When an alarm fires, deliver checks notification access and confirms
 * the reminder is still stored. It then claims the reminder in the repository and only after that
 * posts the notification.
 */
package app.iso.gk.notes

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.iso.gk.R
import app.iso.gk.ui.NotesActivity
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.TransferDialogPrefs

/** Schedules, restores and delivers note and to-do reminders, claiming each delivery once. */
object TodoReminders {
    private const val CHANNEL = "todo-reminders"

    /**
     * Profile and note become encoded path segments, so two reminders share a key only when both
     * match. Due is not part of the key, so a new due time for the same note overwrites the
     * earlier alarm.
     */
    private fun key(r: TodoReminder) =
        Uri.Builder().scheme("obvoto-todo").authority("reminder")
            .appendPath(r.profile).appendPath(r.note).build()

    /**
     * Intents are matched by action and data URI, not extras, so FLAG_UPDATE_CURRENT refreshes the
     * extras (including due) on the existing PendingIntent.
     */
    private fun pending(c: Context, r: TodoReminder): PendingIntent =
        PendingIntent.getBroadcast(c, 0, Intent(c, TodoReminderReceiver::class.java).apply {
            action = "app.iso.gk.TODO_REMINDER"
            data = key(r)
            putExtra("profile", r.profile)
            putExtra("note", r.note)
            putExtra("due", r.due)
        }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun channel(c: Context) {
        c.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "To-do reminders", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** True when notifications are enabled and the reminder channel is not blocked. */
    fun allowed(c: Context): Boolean {
        // The channel is created first so the lookup below can find it.
        channel(c)
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false
        // A null channel counts as allowed; only an explicit IMPORTANCE_NONE blocks delivery.
        return c.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(CHANNEL)
            ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } != false
    }

    fun schedule(c: Context, r: TodoReminder) {
        // Due times already past are pushed to one second from now. For example, a reminder due
        // 5000 ms ago fires at now+1000.
        c.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, maxOf(r.due, System.currentTimeMillis() + 1000), pending(c, r)
        )
    }

    fun cancel(c: Context, profile: String, note: String) {
        // Due takes no part in the PendingIntent or tag match, so any value cancels the same alarm
        // and notification.
        val reminder = TodoReminder(profile, note, 0)
        c.getSystemService(AlarmManager::class.java).cancel(pending(c, reminder))
        NotificationManagerCompat.from(c).cancel(key(reminder).toString(), 1)
    }

    suspend fun restore(c: Context) {
        NotesRepository.get(c).reminders().forEach { schedule(c, it) }
    }

    suspend fun deliver(c: Context, r: TodoReminder) {
        if (!allowed(c)) return
        val repo = NotesRepository.get(c)
        // Equality includes due, so a reminder changed or removed since its alarm was set is
        // ignored.
        val live = repo.reminders().any { it == r }
        if (!live) return
        if (r.due > System.currentTimeMillis()) {
            // Not due yet: rearm the alarm without claiming the reminder.
            schedule(c, r)
            return
        }
        // The claim comes before the plugin check below, so a disabled reminder kind still
        // consumes the reminder.
        if (!repo.claimReminder(r.profile, r.note, r.due, System.currentTimeMillis())) return
        val current = repo.get(r.profile, r.note)
        // A note missing after the claim gives null and is treated as a plain note.
        val todo = current?.kind == "todo"
        val kind = if (todo) "todo" else "note"
        // Alerts follow the local plugin switch for this kind of reminder.
        if (!TransferDialogPrefs.pluginEnabled(c, "$kind-reminder")) return
        val title = if (todo) "To-do reminder" else "Note reminder"
        val message = if (todo) "Your list is ready to review." else "Your note is ready to review."
        DuplicateScanCompletion.reminderIfOpen(title, message)
        val open = PendingIntent.getActivity(c, 0, Intent(c, NotesActivity::class.java).apply {
            data = key(r)
            putExtra("todo", todo)
            putExtra("reminderProfile", r.profile)
            putExtra("reminderNote", r.note)
        }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // If notifying throws SecurityException, the reminder is stored again with its original
        // due, undoing the effect of the claim.
        try {
            // The tag from key and id 1 are the same pair cancel uses.
            NotificationManagerCompat.from(c).notify(key(r).toString(), 1,
                NotificationCompat.Builder(c, CHANNEL)
                    .setSmallIcon(R.drawable.ic_check).setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(open).setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build())
        } catch (e: SecurityException) {
            // Notifying is not permitted: keep the reminder stored.
            repo.setReminder(r.profile, r.note, r.due)
        }
    }
}
