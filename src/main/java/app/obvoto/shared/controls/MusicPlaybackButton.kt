/*
 * Draws a circular icon button that dims when inactive, tints its background while hovered or
 * focused, and reports itself to accessibility services as a button with an optional state and
 * selection. One remembered interaction source feeds the hover and focus tint as well as the click
 * ripple. When a tooltip string is given, the same button content is wrapped in a plain Material
 * tooltip.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * `active` only lowers opacity to 0.55, so an inactive button still clicks; `enabled` is what
 * turns off clicks and hover tracking.
 */
@Composable
internal fun MusicPlaybackButton(
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    state: String? = null,
    tooltip: String? = null,
    enabled: Boolean = true,
    selected: Boolean? = null,
    hoverColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    icon: @Composable () -> Unit,
) {
    // Remembered so that hover and focus state survive recomposition; `hoverable` and `clickable`
    // both report into it, which drives the tint below.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Kept as a lambda so the identical button can be placed either inside the tooltip anchor or
    // on its own.
    val button: @Composable () -> Unit = {
        Box(
            modifier = modifier
                .fillMaxSize()
                .alpha(if (active) 1f else 0.55f)
                .clip(CircleShape)
                .background(if (hovered || focused) hoverColor else Color.Transparent)
                .hoverable(interaction, enabled = enabled)
                .clickable(
                    interactionSource = interaction,
                    indication = ripple(),
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics(mergeDescendants = false) {
                    contentDescription = description
                    // A null `state` or `selected` leaves that property unset rather than false,
                    // so plain buttons announce no selection or state.
                    if (state != null) stateDescription = state
                    if (selected != null) this.selected = selected
                }
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The icon sits at the top-start corner, inset by the 12 dp padding inside the clipped
            // circle.
            icon()
        }
    }
    // A null tooltip skips the tooltip wrapper entirely, and no tooltip state is created.
    if (tooltip != null) {
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { PlainTooltip { Text(tooltip) } },
            state = rememberTooltipState(),
            modifier = Modifier.fillMaxSize(),
        ) {
            button()
        }
    } else {
        button()
    }
}
