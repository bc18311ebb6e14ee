/*
 * Holds one sync setup prompt: an id, a title and instruction text.
 */
package app.obvoto.shared.screens

data class SyncSetupPrompt(
    val id: String,
    val title: String,
    val instructions: String,
)
