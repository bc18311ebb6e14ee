package app.iso.gk.ui

import app.iso.gk.notes.NoteAttachment

private suspend fun detachAttachment(
    view: TodoChecklistView,
    container: Pair<String, List<NoteAttachment>>,
    target: NoteAttachment,
) {
    // Only the container's key is used; its attachment list is never read.
    view.repo.detach(view.profile, container.first, target.id)
}
