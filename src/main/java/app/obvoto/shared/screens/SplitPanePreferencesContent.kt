/*
 * Renders a stateless preferences panel for a split-pane layout: it reads current values from a
 * SplitPanePreferencesState and reports each user change through a callback, leaving the caller to
 * update the state and recompose. From top to bottom it draws an optional header, a stacked-panes
 * toggle, a read-only layout row, left/right pane tabs, an automatic-columns toggle with a manual
 * column stepper, one visibility toggle per destination, a read-only controls row and an optional
 * footer.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.CenteredStepper
import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * The list order sets the order of the visibility toggles, and each string is both the label
 * suffix and the key checked against state.visible and passed to onVisible.
 */
val splitPaneDestinations = listOf("Favorites", "Albums", "Music", "Files")

@Composable
fun SplitPanePreferencesContent(
    state: SplitPanePreferencesState,
    onSide: (String) -> Unit,
    onStacked: (Boolean) -> Unit,
    onColumns: (Int) -> Unit,
    onVisible: (String, Boolean) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    choiceStyle: TextStyle,
    stepperStyle: TextStyle,
    colors: SplitPanePreferencesColors,
    layoutDescription: String,
    controlsDescription: String,
    modifier: Modifier = Modifier,
    header: @Composable (() -> Unit)? = null,
    footer: @Composable (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null header or footer draws nothing in its slot.
        header?.invoke()
        SettingsToggleRow(
            title = "Open stacked panes",
            checked = state.stacked,
            enabled = true,
            textStyle = titleStyle,
            active = colors.active,
            onActive = colors.onActive,
            inactive = colors.inactive,
            onInactive = colors.onInactive,
            outline = colors.outline,
            minHeight = 48.dp,
            onChange = onStacked,
        )
        // Disabled with an empty click handler, so this row only shows layoutDescription; its
        // divider is the detail color at 12% alpha.
        SettingsActionRow(
            title = "Pane layout",
            detail = layoutDescription,
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = detailStyle.color,
            dividerColor = detailStyle.color.copy(alpha = 0.12f),
            enabled = false,
            onClick = {},
        )
        // Any side other than "right", including "left" or an unknown value, selects tab 0; tab 0
        // sends "left" and tab 1 sends "right".
        ConnectedChoiceTabs(
            labels = listOf("Left pane", "Right pane"),
            selected = if (state.side == "right") 1 else 0,
            onSelect = { onSide(if (it == 0) "left" else "right") },
            style = choiceStyle,
            active = colors.active,
            selectedColor = colors.selected,
            onSelected = colors.onSelected,
            outline = colors.outline,
        )
        // A column count of 0 means the album grid picks its columns automatically
        val columns = state.columns.coerceIn(0, state.maximumColumns)
        // The count is clamped to 0..maximumColumns, so with a maximum of 6 a stored 9 shows as 6
        // and a negative value shows as automatic. Switching the toggle on sends 0, and switching
        // it off sends 3, the default named in the Album grids text.
        SettingsToggleRow(
            title = "Automatic album columns",
            checked = columns == 0,
            enabled = true,
            textStyle = titleStyle,
            active = colors.active,
            onActive = colors.onActive,
            inactive = colors.inactive,
            onInactive = colors.onInactive,
            outline = colors.outline,
            minHeight = 48.dp,
            onChange = { checked -> onColumns(if (checked) 0 else 3) },
        )
        if (columns > 0) {
            // onStep adds the step to the clamped count and clamps again to 1..maximumColumns, so
            // at 1 a step of -1 still sends 1. Only the toggle above can return the grid to
            // automatic.
            CenteredStepper(
                label = "$columns columns",
                value = columns,
                minimum = 1,
                maximum = state.maximumColumns,
                description = "${state.side} pane columns",
                labelStyle = titleStyle,
                buttonStyle = stepperStyle.copy(color = colors.onButton),
                buttonColor = colors.button,
                outlineColor = colors.outline,
                enabled = true,
                onStep = { onColumns((columns + it).coerceIn(1, state.maximumColumns)) },
            )
        }
        SettingsActionRow(
            title = "Album grids",
            detail = "Albums use three columns until you choose a different count for this pane.",
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = detailStyle.color,
            dividerColor = detailStyle.color.copy(alpha = 0.12f),
            enabled = false,
            onClick = {},
        )
        // Each toggle's lambda captures its own destination, so a change reports only that entry.
        splitPaneDestinations.forEach { destination ->
            SettingsToggleRow(
                title = "Show $destination",
                checked = destination in state.visible,
                enabled = true,
                textStyle = titleStyle,
                active = colors.active,
                onActive = colors.onActive,
                inactive = colors.inactive,
                onInactive = colors.onInactive,
                outline = colors.outline,
                minHeight = 48.dp,
                onChange = { checked -> onVisible(destination, checked) },
            )
        }
        // Same read-only pattern as the layout row, showing controlsDescription.
        SettingsActionRow(
            title = "Pane controls",
            detail = controlsDescription,
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = detailStyle.color,
            dividerColor = detailStyle.color.copy(alpha = 0.12f),
            enabled = false,
            onClick = {},
        )
        footer?.invoke()
    }
}
