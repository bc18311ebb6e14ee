/*
 * Lays out a list of actions in a leading-aligned row and draws each one as a compact clickable
 * icon. CompactActionStrip hands every action a size modifier of targetWidth by targetSize, and
 * the content lambda decides where to apply it, for example as the modifier of CompactIconAction.
 * CompactIconAction shares one interaction source between its click handling and its hover and
 * focus tracking, and overrides the view configuration so no minimum touch target enlarges it.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * Row of fixed-size actions, packed at the leading edge.
 */
@Composable
fun <T> CompactActionStrip(
    actions: List<T>,
    actionKey: (T) -> Any,
    modifier: Modifier = Modifier,
    targetSize: Dp = 48.dp,
    targetWidth: Dp = targetSize,
    content: @Composable (action: T, actionModifier: Modifier) -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each action is wrapped in key so composition state follows the action's key rather than
        // its list position when actions are added, removed or reordered.
        actions.forEach { action ->
            key(actionKey(action)) {
                // With the defaults the modifier is 48.dp by 48.dp; passing targetWidth = 64.dp
                // gives 64.dp wide by 48.dp tall.
                content(action, Modifier.size(targetWidth, targetSize))
            }
        }
    }
}

/** Icon action with an optional hover background and ripple color. */
@Composable
fun CompactIconAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean? = null,
    hoverColor: Color = Color.Unspecified,
    rippleColor: Color = Color.Unspecified,
    onLongClick: (() -> Unit)? = null,
    icon: @Composable () -> Unit,
) {
    val configuration = LocalViewConfiguration.current
    // Drops the minimum touch target so the action keeps exactly the size it is given.
    @Suppress("DEPRECATION")
    val zeroTouchViewConfiguration = remember(configuration) {
        // Delegation forwards every other property to the current configuration, and remember
        // keyed on it rebuilds the wrapper only when that configuration changes.
        object : ViewConfiguration by configuration {
            override val minimumTouchTargetSize = DpSize.Zero
        }
    }
    // One source feeds both the click modifier and the hover and focus collectors, so the
    // background reacts to the interactions the click handler reports.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // With hoverColor left Unspecified the background stays transparent even while hovered or
    // focused.
    val backgroundColor = if (
        hoverColor != Color.Unspecified && (hovered || focused)
    ) {
        hoverColor
    } else {
        Color.Transparent
    }
    // An unspecified rippleColor falls back to the indication provided by the surrounding
    // composition.
    val indication: Indication = if (rippleColor == Color.Unspecified) {
        LocalIndication.current
    } else {
        ripple(color = rippleColor)
    }

    // The Box is composed inside this provider so it reads the zero minimum touch target.
    CompositionLocalProvider(LocalViewConfiguration provides zeroTouchViewConfiguration) {
        // combinedClickable is used only when a long-click handler is given; otherwise a plain
        // clickable suffices.
        val clickableModifier = if (onLongClick == null) {
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = indication,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
        } else {
            Modifier.combinedClickable(
                interactionSource = interactionSource,
                indication = indication,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
                onLongClick = onLongClick,
            )
        }

        Box(
            modifier = modifier
                .background(backgroundColor)
                .then(clickableModifier)
                .semantics(mergeDescendants = true) {
                    // Merging descendants makes the box and its icon one accessibility node
                    // described by label.
                    contentDescription = label
                    // A null active leaves selected unset, so actions that are not toggles expose
                    // no selection state.
                    active?.let { selected = it }
                },
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
    }
}
