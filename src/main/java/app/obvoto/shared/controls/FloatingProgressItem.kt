package app.obvoto.shared.controls

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

/** One active workflow represented in the operations dock. */
class FloatingProgressItem(
    val id: String,
    val operation: String,
    val icon: @Composable () -> Painter,
    val description: String? = null,
    val onOpen: () -> Unit,
)
