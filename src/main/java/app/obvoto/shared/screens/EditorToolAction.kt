package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

/** One tool action in the editor. */
data class EditorToolAction<T>(
    val key: T,
    val label: String,
    val enabled: Boolean = true,
    val accessibilityLabel: String? = null,
    val onLongClick: (() -> Unit)? = null,
    val labelColor: Color? = null,
)
