/*
 * Immutable note record whose kind defaults to "note" when omitted.
 */
package app.iso.gk.notes

data class Note(
    val id: String,
    val profile: String,
    val title: String,
    val body: String,
    val created: Long,
    val updated: Long,
    val kind: String = "note",
)
