/*
 * Function object passing its Long argument unchanged to the activity's requestReminder.
 */
package app.iso.gk.ui

internal class RequestReminderRef(private val receiver: NoteEditorActivity) : (Long) -> Unit {
    override fun invoke(arg1: Long) {
        receiver.requestReminder(arg1)
    }
}
