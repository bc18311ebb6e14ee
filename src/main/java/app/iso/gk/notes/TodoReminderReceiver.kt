package app.iso.gk.notes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Delivers a due reminder; any other broadcast restores all stored reminders. */
class TodoReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block
        // releases it on every path, including failures.
        val pending = goAsync()
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                if (intent.action == "app.iso.gk.TODO_REMINDER") {
                    val profile = intent.getStringExtra("profile").orEmpty()
                    val note = intent.getStringExtra("note").orEmpty()
                    // Blank or missing extras drop the broadcast without a log, and a missing due
                    // extra becomes 0.
                    if (profile.isNotBlank() && note.isNotBlank())
                        TodoReminders.deliver(
                            app, TodoReminder(profile, note, intent.getLongExtra("due", 0))
                        )
                } else TodoReminders.restore(app)
            } catch (e: Exception) {
                // Failures are only logged so the pending broadcast still finishes.
                Log.w("TodoReminders", "Reminder delivery or restore failed", e)
            } finally { pending.finish() }
        }
    }
}
