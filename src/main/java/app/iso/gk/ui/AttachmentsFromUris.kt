/*
 * Maps each Uri to a NoteAttachment, in order, using the application context.
 */
package app.iso.gk.ui

import android.net.Uri
import app.iso.gk.notes.NoteAttachment

internal fun NoteEditorActivity.attachmentsFromUris(uris: List<Uri>) = buildList(uris.size) {
    uris.forEach { add(NoteAttachment.uri(applicationContext, it)) }
}
