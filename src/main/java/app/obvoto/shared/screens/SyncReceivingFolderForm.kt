/*
 * Pick and use-suggestion callbacks with the previous and suggested receiving-folder paths.
 */
package app.obvoto.shared.screens

data class SyncReceivingFolderForm(
    val onPick: () -> Unit,
    val previousPath: String?,
    val suggestedPath: String?,
    val onUseSuggestion: () -> Unit,
)
