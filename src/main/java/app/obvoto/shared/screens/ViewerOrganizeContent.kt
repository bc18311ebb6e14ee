/*
 * Builds a vertical list of organize actions for a viewer item, where each row sends one fixed
 * ViewerOrganizeAction to the caller's onAction callback. A nested action helper wraps
 * SettingsActionRow and applies the shared styles, padding, trailing slot and enabled flag. The
 * recycled flag hides Rename and relabels the delete row, and caller-supplied confirmation content
 * sits between Details and that row.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow

/**
 * Shared list of viewer organize actions.
 *
 * Multi-select and Hide viewer controls are hidden, not shown
 * disabled, where their modes don't apply.
 */
@Composable
fun ViewerOrganizeContent(
    recycled: Boolean,
    enabled: Boolean,
    canSelect: Boolean,
    canHideControls: Boolean,
    onAction: (ViewerOrganizeAction) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    deleteColor: Color = titleStyle.color,
    rowPadding: PaddingValues = PaddingValues(8.dp),
    trailing: (@Composable () -> Unit)? = null,
    confirmation: @Composable () -> Unit,
) {
    @Composable
    fun action(
        label: String,
        key: ViewerOrganizeAction,
        destructive: Boolean = false,
    ) {
        // Disabled rows are dimmed rather than removed.
        Column(Modifier.alpha(if (enabled) 1f else 0.4f)) {
            // The click lambda is remembered with onAction and key as keys, so it is reused across
            // recompositions until the callback or action changes.
            SettingsActionRow(
                title = label,
                detail = null,
                // Destructive actions take the delete color for their title.
                titleStyle = if (destructive) titleStyle.copy(color = deleteColor) else titleStyle,
                detailStyle = detailStyle,
                chevronColor = chevronColor,
                dividerColor = dividerColor,
                enabled = enabled,
                rowPadding = rowPadding,
                trailing = trailing,
                onClick = remember(onAction, key) { { onAction(key) } },
            )
        }
    }

    Column(Modifier.fillMaxWidth()) {
        // Rename is offered only when the item is not recycled.
        if (!recycled) action("Rename", ViewerOrganizeAction.RENAME)
        action("Details", ViewerOrganizeAction.DETAILS)
        confirmation()
        // Both labels send the same DELETE key; only the text shown depends on recycled.
        action(
            if (recycled) "Delete permanently" else "Move to Recycle Bin",
            ViewerOrganizeAction.DELETE,
            destructive = true,
        )
        if (canSelect) action("Multi-select", ViewerOrganizeAction.SELECT)
        if (canHideControls) action("Hide viewer controls", ViewerOrganizeAction.HIDE_CONTROLS)
    }
}
