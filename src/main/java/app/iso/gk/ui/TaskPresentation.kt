/*
 * Bundles one to-do item with its attachment list as one value.
 */
package app.iso.gk.ui

import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.TodoItem

data class TaskPresentation(val task: TodoItem, val attachments: List<NoteAttachment>)
