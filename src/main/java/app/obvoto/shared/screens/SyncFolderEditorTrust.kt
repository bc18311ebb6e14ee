/*
 * Bundles a toggle's checked state, its text style and the callback that receives the new value.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.text.TextStyle

data class SyncFolderEditorTrust(
    val checked: Boolean,
    val style: TextStyle,
    val onChange: (Boolean) -> Unit,
)
