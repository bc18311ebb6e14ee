/*
 * Circular icon button that passes its label, click handler and enabled flag to CompactIconAction
 * and draws the icon, tinted white, as its content.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import app.obvoto.shared.controls.CompactIconAction
import androidx.compose.foundation.background

@Composable
fun MergePreviewButton(
    icon: Painter,
    label: String,
    iconSize: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    CompactIconAction(
        label = label,
        onClick = onClick,
        modifier = modifier.clip(CircleShape).background(Color.White.copy(alpha = 0.10f)),
        enabled = enabled,
    ) {
        // The tint drops to 38% alpha while disabled, and the icon has no description of its own
        // because the label is passed separately.
        Image(painter = icon, contentDescription = null, modifier = Modifier.size(iconSize), colorFilter = ColorFilter.tint(Color.White.copy(alpha = if (enabled) 1f else 0.38f)))
    }
}
