/*
 * Draws a fixed-size icon button for a media viewer: the box fills with a hover color while
 * hovered or focused, shows a ripple only on presses, and dims its icon when disabled.
 * ViewerPlayPauseButton and ViewerMuteButton only choose an icon, label and selection state and
 * then call ViewerIconButton. One MutableInteractionSource receives the interactions emitted by
 * clickable and drives the hover and focus state. PressSource wraps that same source so that the
 * ripple sees only press events.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance

/**
 * The whole target area is clickable, and the icon is centered inside it at iconSize.
 */
@Composable
fun ViewerIconButton(
    artwork: Painter,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconSize: Dp = 44.dp,
    tint: Color = Color.White,
    hoverColor: Color = Color.White.copy(alpha = 0.20f),
    rippleColor: Color = Color.White,
    targetSize: Dp = 48.dp,
    selected: Boolean? = null,
    disabledAlpha: Float = 0.38f,
    shape: Shape = CircleShape,
) {
    val focusInteractions = remember { MutableInteractionSource() }
    // This shares the clickable's source instead of creating a new one, so presses reach the
    // ripple without a second clickable.
    val rippleInteractions = remember {
        PressSource(focusInteractions)
    }
    val hovered by focusInteractions.collectIsHoveredAsState()
    val focused by focusInteractions.collectIsFocusedAsState()
    // The lambda is rebuilt only when description or selected changes, and the same instance is
    // reused on other recompositions.
    val semanticsProperties: SemanticsPropertyReceiver.() -> Unit = remember(description, selected) {
        {
            contentDescription = description
            // When selected is null, no selected property is set at all, so plain buttons are not
            // exposed as selectable.
            if (selected != null) this.selected = selected
        }
    }
    // The disabled tint multiplies the existing alpha rather than replacing it. For example, White
    // at alpha 1.0 becomes 0.38, and a tint at alpha 0.5 becomes 0.19.
    val effectiveTint = if (enabled) tint else tint.copy(alpha = tint.alpha * disabledAlpha)

    // Order matters here: clip comes before background and indication, so the hover fill and the
    // ripple are both cut to the shape.
    Box(
        modifier = modifier
            .size(targetSize)
            .clip(shape)
            .background(if (hovered || focused) hoverColor else Color.Transparent)
            .indication(
                interactionSource = rippleInteractions,
                indication = ripple(
                    color = rippleColor,
                ),
            )
            .clickable(
                interactionSource = focusInteractions,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false, properties = semanticsProperties),
        contentAlignment = Alignment.Center,
    ) {
        // The description is left null because the Box semantics already supply it, which avoids a
        // second announcement.
        Icon(
            painter = artwork,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = effectiveTint,
        )
    }
}

/**
 * This uses ViewerIconButton's default sizes and sets no selected state, so only the label tells
 * play from pause.
 */
@Composable
fun ViewerPlayPauseButton(
    playing: Boolean,
    playIcon: Painter,
    pauseIcon: Painter,
    onClick: () -> Unit,
    label: String = if (playing) "Pause" else "Play",
    tint: Color = Color.White,
    hoverColor: Color = Color.White.copy(alpha = 0.20f),
    rippleColor: Color = Color.White,
) = ViewerIconButton(
    artwork = if (playing) pauseIcon else playIcon,
    description = label,
    onClick = onClick,
    tint = tint,
    hoverColor = hoverColor,
    rippleColor = rippleColor,
)

/**
 * Passing muted as selected lets accessibility services report the mute state as a selection.
 */
@Composable
fun ViewerMuteButton(
    muted: Boolean,
    artwork: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = if (muted) "Unmute" else "Mute",
    enabled: Boolean = true,
    tint: Color = Color.White,
    hoverColor: Color = Color.White.copy(alpha = 0.20f),
    rippleColor: Color = Color.White,
    iconSize: Dp = 24.dp,
    targetSize: Dp = 48.dp,
) = ViewerIconButton(
    artwork = artwork,
    description = label,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    iconSize = iconSize,
    tint = tint,
    hoverColor = hoverColor,
    rippleColor = rippleColor,
    targetSize = targetSize,
    selected = muted,
)

// Passes on only press interactions, so the ripple ignores hover and focus.
private class PressSource(
    delegate: MutableInteractionSource,
) : InteractionSource {
    // filterIsInstance keeps Press, Release and Cancel events, because all of them are
    // PressInteraction subtypes. This lets the ripple both start and end.
    override val interactions: Flow<PressInteraction> = delegate.interactions
        .filterIsInstance<PressInteraction>()
}
