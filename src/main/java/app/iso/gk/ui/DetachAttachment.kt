package app.iso.gk.ui

import app.iso.gk.notes.NoteAttachment

import kotlin.Pair

/** Detach a saved attachment from the note named by the pair's first element. */
internal suspend fun detachAttachment(
    view: TodoChecklistView,
    pair: Pair<String, List<NoteAttachment>>,
    attachment: NoteAttachment,
) {
    // The note id comes from the pair, not from view.note.
    view.repo.detach(view.profile, pair.first, attachment.id)
}
