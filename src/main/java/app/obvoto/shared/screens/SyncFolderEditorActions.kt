/*
 * Bundles the folder editor's callbacks with enable and saving flags, and onRun and onRemove may
 * be null.
 */
package app.obvoto.shared.screens

data class SyncFolderEditorActions(
    val onClose: () -> Unit,
    val onSave: () -> Unit,
    val onOptions: () -> Unit,
    val onRun: (() -> Unit)?,
    val onRemove: (() -> Unit)?,
    val runEnabled: Boolean,
    val saveEnabled: Boolean = true,
    val saving: Boolean = false,
    val removeEnabled: Boolean = true
)
