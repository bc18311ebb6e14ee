/*
 * Draws an "ORGANIZE" section with one settings row per action, in list order, and reports taps on
 * a row through onAction; the DELETE row gets its own wording and colour and can be preceded by
 * caller-supplied content.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading

@Composable
fun MusicOrganizeContent(
    actions: List<MusicOrganizeAction>,
    enabled: Boolean,
    recycled: Boolean,
    onAction: (MusicOrganizeAction) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    sectionStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    deleteColor: Color,
    beforeDelete: @Composable () -> Unit = {}
) {
    Column {
        SettingsSectionHeading("ORGANIZE", sectionStyle)
        for (action in actions) {
            // The beforeDelete slot runs just above each DELETE row and outside the dimmed Column,
            // so it keeps full opacity when disabled; it is never shown if actions has no DELETE.
            if (action == MusicOrganizeAction.DELETE) {
                beforeDelete()
            }
            // When disabled, each row is faded to 40% opacity and is also given enabled = false.
            Column(modifier = Modifier.alpha(if (enabled) 1f else 0.4f)) {
                val label = if (action == MusicOrganizeAction.DELETE) {
                    // The wording follows recycled: for example, an item already recycled reads
                    // "Delete permanently".
                    if (recycled) "Delete permanently" else "Move to Recycle Bin"
                } else {
                    action.label
                }
                val labelStyle = if (action == MusicOrganizeAction.DELETE) {
                    titleStyle.copy(color = deleteColor)
                } else {
                    titleStyle
                }
                SettingsActionRow(
                    title = label,
                    detail = null,
                    titleStyle = labelStyle,
                    detailStyle = detailStyle,
                    chevronColor = chevronColor,
                    dividerColor = dividerColor,
                    enabled = enabled,
                    onClick = { onAction(action) }
                )
            }
        }
    }
}
