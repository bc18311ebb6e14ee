/*
 * Renders a stateless folder-tools settings section, a heading over three action rows, with every
 * value and action supplied by the caller through parameters and callbacks.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading

/**
 * The caller owns showHidden and must store the value sent to onHiddenChange for this section to
 * show the new state, because nothing here keeps state.
 */
@Composable
fun FileFolderToolsContent(
    showHidden: Boolean,
    headingStyle: TextStyle,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    dividerColor: Color,
    onHiddenChange: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onAccess: () -> Unit
) {
    // Detail text for the hidden-files row; for example, showHidden true shows "On".
    val hiddenSummary = if (showHidden) "On" else "Off"

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsSectionHeading(
            title = "FOLDER TOOLS",
            style = headingStyle
        )
        // A click sends the negation of the current value, so true sends false; each row's chevron
        // uses the title text color.
        SettingsActionRow(
            title = "Show hidden files",
            detail = hiddenSummary,
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = titleStyle.color,
            dividerColor = dividerColor,
            onClick = { onHiddenChange(!showHidden) }
        )
        // This row and the next forward their clicks unchanged to the caller's callbacks.
        SettingsActionRow(
            title = "Refresh",
            detail = "Read the opened folders again",
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = titleStyle.color,
            dividerColor = dividerColor,
            onClick = onRefresh
        )
        SettingsActionRow(
            title = "Folder access",
            detail = "Manage file and folder permissions",
            titleStyle = titleStyle,
            detailStyle = detailStyle,
            chevronColor = titleStyle.color,
            dividerColor = dividerColor,
            onClick = onAccess
        )
    }
}
