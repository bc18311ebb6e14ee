package app.obvoto.shared.controls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Default trim glyph of the viewer's A–B controls: white scissors, like the chips' white text. */
@Composable
internal fun ViewerTrimIcon() {
    Icon(Icons.Outlined.ContentCut, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
}
