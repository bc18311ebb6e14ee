package app.iso.gk.ui.mainnavigation

import app.iso.gk.notes.NotesSelection
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException

// Turns the chosen files into note attachments and creates a note from them. Cancellation
// is rethrown; any other failure is shown to the user as a message.
internal suspend fun createNoteFromSelection(fragment: FilesFragment, chosen: List<String>) {
    try {
        // Application context is used so the IO work does not keep the fragment's context.
        val context = fragment.requireContext().applicationContext
        NotesSelection.create(fragment, collectAttachments(chosen, context))
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic handler below.
        throw error
    } catch (error: Exception) {
        // The fragment may have detached during the IO work; then no message is shown.
        fragment.context?.showMessage(error.message ?: "Could not create note")
    }
}
