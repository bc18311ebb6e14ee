package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle

import app.iso.gk.sync.SyncConnectionChoices
import app.obvoto.shared.controls.SettingsSectionHeading

// Per-folder connection override. A selection that can't be used as a folder
// override is shown as "". When the connection is managed elsewhere the picker
// is disabled and falls back to the inherited connection if none is saved.
@Composable
fun SyncFolderConnectionField(
    selection: String,
    inherited: String,
    titleStyle: TextStyle,
    choiceStyle: TextStyle,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
    managedBy: String? = null,
) {
    // Anything allowsFolderOverride rejects collapses to the empty string, so the picker never
    // receives an unusable value.
    val storedConnection = selection.takeIf { SyncConnectionChoices.allowsFolderOverride(it) }.orEmpty()
    // Without a manager, a blank selection stays blank rather than showing the inherited
    // connection.
    val displayed = if (managedBy == null) storedConnection else storedConnection.ifBlank { inherited }

    SettingsSectionHeading("Connection override", titleStyle)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A non-null managedBy disables the picker even when enabled is true.
        SyncConnectionPicker(
            selected = displayed,
            onSelect = onSelect,
            enabled = enabled && managedBy == null,
            compactStyle = choiceStyle,
            showDefault = true,
        )
        if (managedBy != null) {
            BasicText("Connection managed by $managedBy.", style = choiceStyle)
        }
    }
}
