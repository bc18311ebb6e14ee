/*
 * Stacks screen content in a Box, optionally covers it with an overlay, and optionally pins a
 * full-height trailing navigation strip, 48 dp wide and aligned centre-end by default. Children
 * draw in declaration order, so the overlay sits above the content and the strip above both.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BrowseViewport(
    modifier: Modifier = Modifier,
    stateOverlay: (@Composable () -> Unit)? = null,
    trailingNavigation: (@Composable () -> Unit)? = null,
    trailingWidth: Dp = 48.dp,
    trailingAlignment: Alignment = Alignment.CenterEnd,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier = modifier) {
        content()

        // matchParentSize fits the overlay to the size the content already gave the box, without
        // enlarging it.
        stateOverlay?.let { overlay ->
            Box(modifier = Modifier.matchParentSize()) {
                overlay()
            }
        }

        trailingNavigation?.let { navigation ->
            Box(
                modifier = Modifier
                    .align(trailingAlignment)
                    .width(trailingWidth)
                    .fillMaxHeight(),
            ) {
                navigation()
            }
        }
    }
}
