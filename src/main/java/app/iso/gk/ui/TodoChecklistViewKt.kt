package app.iso.gk.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat

import java.util.Calendar

/**
 * Lets the user pick a date and then a time, both starting one hour from now,
 * and hands the chosen moment in epoch milliseconds to [requestReminder].
 */
fun pickReminderTime(host: NoteEditorActivity, requestReminder: (Long) -> Unit) {
    // The pickers start one hour ahead, so at 23:30 they open on tomorrow at 00:30.
    val date = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
    DatePickerDialog(
        host, { _, y, m, d ->
            date.set(y, m, d)
            // The time picker opens only after a date is set, on the same Calendar.
            TimePickerDialog(
                host, { _, h, min ->
                    date.set(Calendar.HOUR_OF_DAY, h)
                    date.set(Calendar.MINUTE, min)
                    // Zero the seconds and milliseconds so the result lands exactly on the picked
                    // minute.
                    date.set(Calendar.SECOND, 0)
                    date.set(Calendar.MILLISECOND, 0)
                    requestReminder(date.timeInMillis)
                }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(host),
            ).show()
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
    ).show()
}
