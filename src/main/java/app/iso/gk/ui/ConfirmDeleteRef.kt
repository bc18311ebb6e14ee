package app.iso.gk.ui

/**
 * Wraps confirmDelete() as a () -> Unit; deletion is left to that method.
 */
internal class ConfirmDeleteRef(private val receiver: NoteEditorActivity) : () -> Unit {
    override fun invoke() {
        receiver.confirmDelete()
    }
}
