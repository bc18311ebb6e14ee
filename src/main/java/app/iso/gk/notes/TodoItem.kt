/*
 * One to-do entry; new entries start not done.
 */
package app.iso.gk.notes

data class TodoItem(
    val id: String,
    val text: String,
    val done: Boolean = false,
)
