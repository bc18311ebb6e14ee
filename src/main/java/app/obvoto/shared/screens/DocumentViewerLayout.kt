/*
 * Composes the document viewer screen from Compose layout pieces that hold no state of their own.
 * A vertical frame stacks caller-supplied header, content, status and action slots, and the
 * content gets whatever height the other three leave. A page layout sets the content between
 * optional side rails whose width is capped by the measured space. A navigation rail stacks up to
 * two buttons that share one artwork and color set. A status strip renders only when a message is
 * given.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.ViewerIconButton

@Composable
fun DocumentViewerLayout(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
    status: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {}
) {
    // The caller's modifier is extended with fillMaxSize, so this frame always claims the whole
    // space it is offered.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        header()
        // Header, status and actions are measured at their natural height first, and weight(1f)
        // gives this box only the remainder. This keeps content that fills its space from pushing
        // the status or actions off screen.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
        status()
        actions()
    }
}

@Composable
fun DocumentPageLayout(
    modifier: Modifier = Modifier,
    railWidth: Dp = 48.dp,
    startRail: (@Composable () -> Unit)? = null,
    endRail: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // BoxWithConstraints is what exposes maxWidth for the cap below. For example, a 48dp rail in
    // an 80dp-wide box shrinks to 40dp, and two such rails then leave the weighted content zero
    // width.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Each rail takes at most half of the available width.
        val effectiveRailWidth = minOf(railWidth, maxWidth / 2)

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null rail emits no Box at all, so no width is reserved on that side.
            startRail?.let { rail ->
                Box(
                    modifier = Modifier.width(effectiveRailWidth),
                    contentAlignment = Alignment.Center
                ) {
                    rail()
                }
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart
            ) {
                content()
            }

            endRail?.let { rail ->
                Box(
                    modifier = Modifier.width(effectiveRailWidth),
                    contentAlignment = Alignment.Center
                ) {
                    rail()
                }
            }
        }
    }
}

@Composable
fun DocumentNavigationRail(
    artwork: Painter,
    surfaceColor: Color,
    rippleColor: Color,
    fileAction: DocumentNavigationAction?,
    pageAction: DocumentNavigationAction?,
    pageLabel: String,
    size: Dp = 48.dp
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both buttons get the same artwork, so only their labels, click handlers and enabled
        // states tell them apart.
        fileAction?.let { action ->
            DocumentNavigationButton(
                action = action,
                artwork = artwork,
                surfaceColor = surfaceColor,
                rippleColor = rippleColor,
                size = size
            )
        }
        // The page label sits between the two buttons and appears only when both actions are
        // present. With only a page action, no label is drawn.
        pageAction?.let { action ->
            if (fileAction != null) {
                Text(text = pageLabel, color = Color.White, fontSize = 10.sp)
            }
            DocumentNavigationButton(
                action = action,
                artwork = artwork,
                surfaceColor = surfaceColor,
                rippleColor = rippleColor,
                size = size
            )
        }
    }
}

@Composable
private fun DocumentNavigationButton(
    action: DocumentNavigationAction,
    artwork: Painter,
    surfaceColor: Color,
    rippleColor: Color,
    size: Dp
) {
    // This one factor dims both the background and the icon. For a surface alpha of 0.8, a
    // disabled button's background drops to 0.8 × 0.35 = 0.28, while an enabled one keeps 0.8.
    val contentAlpha = if (action.enabled) 1f else 0.35f

    ViewerIconButton(
        artwork = artwork,
        description = action.label,
        onClick = action.onClick,
        modifier = Modifier.background(surfaceColor.copy(alpha = surfaceColor.alpha * contentAlpha)),
        enabled = action.enabled,
        iconSize = size / 2,
        tint = if (action.enabled) Color.White else Color.Gray,
        targetSize = size,
        rippleColor = rippleColor,
        disabledAlpha = contentAlpha,
        shape = RectangleShape
    )
}

@Composable
fun DocumentViewerStatus(
    message: String?,
    surfaceColor: Color,
    textStyle: TextStyle,
    padding: Dp = 8.dp
) {
    // A null message emits nothing, so no empty padded strip takes up space.
    if (message == null) return
    // The background is applied before the padding, so the surface color also fills the padded
    // margin around the text.
    Text(
        text = message,
        style = textStyle,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceColor)
            .padding(padding)
    )
}
