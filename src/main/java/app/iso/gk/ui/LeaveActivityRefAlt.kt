/*
 * Function object that, like LeaveActivityRef, calls leave on the activity.
 */
package app.iso.gk.ui

internal class LeaveActivityRefAlt(private val receiver: NoteEditorActivity) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
