/*
 * Lays out the automatic-backup settings as one vertical column: a schedule toggle, the folder
 * row, host-supplied folder extras, the run time and a replace toggle, with a host-supplied
 * retention section after them while replace is off. The caller holds all state. Each row reports
 * user actions through its callback, and the caller passes new values back in to redraw. All
 * styling comes from the BackupSettingsStyle argument.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

/** Outer daily runner and the separately configurable backup behavior below it. */
@Composable
internal fun BackupScheduleContent(
    scheduled: Boolean,
    folder: String,
    time: String,
    replace: Boolean,
    canToggle: Boolean,
    canConfigure: Boolean,
    style: BackupSettingsStyle,
    onSchedule: (Boolean) -> Unit,
    onFolder: () -> Unit,
    onTime: () -> Unit,
    onReplace: (Boolean) -> Unit,
    folderExtras: @Composable () -> Unit = {},
    retention: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only this toggle is gated by canToggle, and every row below uses canConfigure, so the
        // schedule can be switched even when its details are locked.
        SettingsToggleRow(
            "Daily automatic backup",
            scheduled,
            canToggle,
            style.title,
            style.primary,
            style.onPrimary,
            style.surfaceVariant,
            style.onSurfaceVariant,
            style.outline,
            minHeight = style.toggleHeight,
            onChange = onSchedule,
        )
        // Ordering: choose the folder backups are saved to, then optional
        // behaviors scoped to that folder, then the run time.
        SettingsActionRow(
            "Backup folder",
            folder.ifBlank { "Choose where automatic backups are saved" },
            style.title,
            style.detail,
            style.onSurfaceVariant,
            style.divider,
            canConfigure,
            onClick = onFolder,
        )
        // Defaults to empty, so nothing sits between folder and time unless the host supplies
        // content.
        folderExtras()
        // The time is shown as given, and unlike the folder, a blank value gets no placeholder.
        SettingsActionRow(
            "Daily at",
            time,
            style.title,
            style.detail,
            style.onSurfaceVariant,
            style.divider,
            canConfigure,
            onClick = onTime,
        )
        // Setting this to false makes the retention content appear below on the next
        // recomposition, and setting it to true removes it.
        SettingsToggleRow(
            "Replace the previous automatic backup",
            replace,
            canConfigure,
            style.title,
            style.primary,
            style.onPrimary,
            style.surfaceVariant,
            style.onSurfaceVariant,
            style.outline,
            minHeight = style.toggleHeight,
            onChange = onReplace,
        )
        // Retention options are only shown while backups are not replaced in place.
        if (!replace) retention()
    }
}
