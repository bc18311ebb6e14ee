/*
 * Draws a small round status badge: a circular fill behind caller-supplied icon content, which is
 * centered and inset from the edge.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A round badge filled with [background], with [icon] centered inside and
 * inset by [inset].
 */
@Composable
fun RoundStatusBadge(
    background: Color,
    modifier: Modifier = Modifier,
    inset: Dp = 2.dp,
    icon: @Composable () -> Unit,
) {
    // Background comes before padding, so the circle fills the inset area too and the icon sits
    // inside it.
    Box(
        modifier =
            modifier
                .background(background, CircleShape)
                .padding(inset),
        contentAlignment = Alignment.Center,
    ) {
        // The icon decides its own size; the badge grows around it plus the inset.
        icon()
    }
}
