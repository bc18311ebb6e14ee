/*
 * Renders a strip of tool buttons, each an icon above a one-line label, generic over the key type
 * T that identifies an action. Each EditorToolAction supplies the key, visible label, optional
 * accessibility label, optional label color, long-click handler and its own enabled flag. A click
 * reports only the action's key through onAction, and the icon painter is also looked up by key. A
 * single composable lambda builds all items and is placed in either a Column or a Row, so both
 * orientations share the same item code.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.CompactIconAction

/**
 * Default width of each item in the horizontal layout; vertical items ignore it and fill the
 * column width.
 */
val EditorToolWidth = 66.dp

/**
 * An item is clickable only when both the strip-wide enabled and the action's own enabled are
 * true.
 */
@Composable
fun <T> EditorToolStrip(
    actions: List<EditorToolAction<T>>,
    vertical: Boolean,
    enabled: Boolean,
    onAction: (T) -> Unit,
    disabledAlpha: Float = 0.5f,
    itemWidth: Dp = EditorToolWidth,
    itemHeight: Dp = 48.dp,
    icon: @Composable (T) -> Painter,
) {
    // Shared item list, laid out either as a column or as a row.
    val content = @Composable {
        // key(action.key) ties each item's composition to its key, so actions should have distinct
        // keys for state to follow them when the list is reordered.
        actions.forEach { action ->
            key(action.key) {
                val actionModifier = if (vertical) Modifier.fillMaxWidth() else Modifier.width(itemWidth)
                // Dimming depends only on action.enabled; for example, with the default 0.5 a
                // disabled action draws white at half opacity, and this alpha also overrides any
                // custom labelColor.
                val contentColor = Color.White.copy(alpha = if (action.enabled) 1f else disabledAlpha)
                // A null accessibilityLabel falls back to the visible label, so the button always
                // announces some text.
                CompactIconAction(
                    label = action.accessibilityLabel ?: action.label,
                    onClick = { onAction(action.key) },
                    modifier = actionModifier.height(itemHeight),
                    enabled = enabled && action.enabled,
                    onLongClick = action.onLongClick,
                    icon = {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The icon has no description of its own because the button label
                            // already describes the action.
                            Image(
                                painter = icon(action.key),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                colorFilter = ColorFilter.tint(contentColor),
                            )
                            // The button already carries the description, so the label is hidden from semantics.
                            BasicText(
                                text = action.label,
                                modifier = Modifier
                                    .padding(horizontal = 3.dp)
                                    .clearAndSetSemantics { },
                                style = TextStyle(
                                    color = action.labelColor?.copy(alpha = contentColor.alpha) ?: contentColor,
                                    fontSize = 11.sp,
                                    textAlign = TextAlign.Center,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    },
                )
            }
        }
    }
    // Only the container differs between orientations: items stack top-down in a column or
    // left-to-right in a row.
    if (vertical) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            content()
        }
    }
}
