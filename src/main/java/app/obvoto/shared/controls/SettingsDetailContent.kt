/*
 * Stacks a titled header with a close action, a back row and caller-supplied content in one
 * top-aligned, start-aligned column.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

@Composable
fun SettingsDetailContent(
    title: String,
    titleStyle: TextStyle,
    backStyle: TextStyle,
    divider: Color,
    onClose: () -> Unit,
    onBack: () -> Unit,
    closeIcon: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(
            title = title,
            titleStyle = titleStyle,
        ) {
            // The trailing lambda fills the header's action slot; onClose passes straight through,
            // separate from onBack.
            HeaderAction("Close", onClick = onClose, icon = closeIcon)
        }

        // backStyle drives title, detail and chevron colour alike; detail is null, so only the
        // back label is supplied.
        SettingsActionRow(
            title = "‹ Back",
            detail = null,
            titleStyle = backStyle,
            detailStyle = backStyle,
            chevronColor = backStyle.color,
            dividerColor = divider,
            enabled = true,
            onClick = onBack,
        )

        // Caller content runs in this ColumnScope after the back row, so it sits beneath it.
        content()
    }
}
