/*
 * No-argument function object that calls leave on the activity when invoked.
 */
package app.iso.gk.ui

internal class LeaveActivityRef(private val receiver: NoteEditorActivity) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
