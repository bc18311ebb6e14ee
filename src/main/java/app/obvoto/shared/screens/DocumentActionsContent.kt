/*
 * Builds a settings-style list of document actions in a FILE section and, if deletion is allowed,
 * a DELETE section. Each row goes through documentActionRow, which turns the shared styles into a
 * SettingsActionRow. A tap on any row passes that row's DocumentAction to the single onAction
 * callback. Rows keep a fixed order: Rename, Details, Open With, then delete.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading

@Composable
fun DocumentActionsContent(
    canRename: Boolean,
    recycled: Boolean = false,
    canDelete: Boolean = true,
    enabled: Boolean = true,
    detailsEnabled: Boolean = enabled,
    onAction: (DocumentAction) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    sectionStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    deleteColor: Color,
) {
    Column {
        SettingsSectionHeading("FILE", sectionStyle)

        // Rename is hidden, not just disabled, for recycled documents; for example, canRename =
        // true with recycled = true leaves only Details and Open With.
        if (canRename && !recycled) {
            documentActionRow(
                enabled = enabled,
                titleStyle = titleStyle,
                deleteColor = deleteColor,
                detailStyle = detailStyle,
                chevronColor = chevronColor,
                dividerColor = dividerColor,
                onAction = onAction,
                label = "Rename",
                key = DocumentAction.RENAME,
            )
        }
        // Details alone passes its own allowed flag, so enabled = false with detailsEnabled = true
        // keeps it tappable while the other rows are disabled.
        documentActionRow(
            enabled = enabled,
            titleStyle = titleStyle,
            deleteColor = deleteColor,
            detailStyle = detailStyle,
            chevronColor = chevronColor,
            dividerColor = dividerColor,
            onAction = onAction,
            label = "Details",
            key = DocumentAction.DETAILS,
            allowed = detailsEnabled,
        )
        documentActionRow(
            enabled = enabled,
            titleStyle = titleStyle,
            deleteColor = deleteColor,
            detailStyle = detailStyle,
            chevronColor = chevronColor,
            dividerColor = dividerColor,
            onAction = onAction,
            label = "Open With",
            key = DocumentAction.OPEN_WITH,
        )

        // The same DELETE key is sent in both cases; only the label tells the user whether the
        // document is moved to the Recycle Bin or removed for good.
        if (canDelete) {
            SettingsSectionHeading("DELETE", sectionStyle)
            documentActionRow(
                enabled = enabled,
                titleStyle = titleStyle,
                deleteColor = deleteColor,
                detailStyle = detailStyle,
                chevronColor = chevronColor,
                dividerColor = dividerColor,
                onAction = onAction,
                label = if (recycled) "Delete permanently" else "Move to Recycle Bin",
                key = DocumentAction.DELETE,
                destructive = true,
            )
        }
    }
}

@Composable
private fun documentActionRow(
    enabled: Boolean,
    titleStyle: TextStyle,
    deleteColor: Color,
    detailStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    onAction: (DocumentAction) -> Unit,
    label: String,
    key: DocumentAction,
    allowed: Boolean = enabled,
    destructive: Boolean = false,
) {
    // Only destructive rows recolour the title with deleteColor, and copy keeps every other
    // property of titleStyle.
    val labelStyle = if (destructive) titleStyle.copy(color = deleteColor) else titleStyle
    // Keep the click callback stable across recompositions for the same action and handler
    val onClick = remember(onAction, key) { { onAction(key) } }
    // Rows never show a detail value; allowed, which defaults to enabled, decides whether the row
    // accepts taps.
    SettingsActionRow(
        title = label,
        detail = null,
        titleStyle = labelStyle,
        detailStyle = detailStyle,
        chevronColor = chevronColor,
        dividerColor = dividerColor,
        enabled = allowed,
        onClick = onClick,
    )
}
