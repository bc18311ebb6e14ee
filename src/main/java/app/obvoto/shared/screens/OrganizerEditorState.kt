/*
 * Holds the editable fields of one organizer rule form; includeExisting stays null unless a caller
 * sets it.
 */
package app.obvoto.shared.screens

data class OrganizerEditorState(
    val source: String,
    val destination: String,
    val keyword: String,
    val allFiles: Boolean,
    val recursive: Boolean,
    val exclusions: List<OrganizerExcludedFolder>,
    val includeExisting: Boolean? = null,
)
