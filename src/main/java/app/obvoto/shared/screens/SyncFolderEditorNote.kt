/*
 * Holds a note's text together with the style and padding for drawing it, with padding defaulting
 * to zero.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

data class SyncFolderEditorNote(
    val text: String,
    val style: TextStyle,
    val padding: PaddingValues = PaddingValues(0.dp)
)
