/*
 * Builds the auto-organize page header by passing a fixed title and enable-toggle label to
 * EnabledPageHeader, along with the caller's callbacks, icons and style.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import app.obvoto.shared.controls.EnabledPageHeader
import app.obvoto.shared.controls.HeaderAction

@Composable
fun OrganizerHeader(
    enabled: Boolean,
    onEnabled: (Boolean) -> Unit,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    backIcon: @Composable () -> Unit,
    addIcon: @Composable () -> Unit,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    showBack: Boolean = true,
    extraActions: @Composable RowScope.() -> Unit = {},
) {
    // The "Add rule" action is emitted before extraActions, so any caller-supplied actions come
    // after it in the header's action slot.
    EnabledPageHeader("Auto-organize", enabled, onEnabled, "Enable auto-organize", onBack, backIcon, titleStyle, showBack) { HeaderAction("Add rule", onAdd, icon = addIcon); extraActions() }
}
