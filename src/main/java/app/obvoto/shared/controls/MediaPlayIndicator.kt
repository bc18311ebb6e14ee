/*
 * Draws a caller-supplied icon centred on nothing but a filled circle, inset from the circle's
 * edge by the padding.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun MediaPlayIndicator(
    background: Color,
    modifier: Modifier = Modifier,
    padding: Dp = 4.dp,
    icon: @Composable () -> Unit
) {
    // Background comes before padding in the chain, so the circle fills the padded area and the
    // icon sits inside it; swapping them would shrink the circle to the icon's size.
    Box(
        modifier =
            modifier.background(
                color = background,
                shape = CircleShape
            ).padding(padding),
    ) {
        icon()
    }
}
