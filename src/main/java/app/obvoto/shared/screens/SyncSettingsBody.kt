/*
 * Renders the sync settings screen in Compose as two parts: a body of toggles, schedule controls,
 * a retry slot and default file options, and a navigation list of settings destinations.
 * SyncSettingsBody holds no state of its own. It reads a SyncSettingsValues snapshot and reports
 * every edit through callbacks, so callers must pass back updated values for the controls to
 * change. SyncSettingsNavigation shows a static server access row followed by one row per
 * SyncSettingsDestination entry.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncOptions
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * scheduleEnabled gates only the schedule block, and defaultsEnabled gates only the file options.
 * headingStyle styles only the "Default sync options" heading.
 */
@Composable
fun SyncSettingsBody(
    values: SyncSettingsValues,
    onEnabled: (Boolean) -> Unit,
    onAppOpen: (Boolean) -> Unit,
    onIntervalStep: (Int) -> Unit,
    onDefaults: (SyncOptions) -> Unit,
    onPrivateNotifications: (Boolean) -> Unit,
    scheduleEnabled: Boolean = true,
    defaultsEnabled: Boolean = true,
    headingStyle: TextStyle = MaterialTheme.typography.titleMedium,
    retrySettings: @Composable () -> Unit = { ObvoToSyncRetrySection() }
) {
    val colors = MaterialTheme.colorScheme
    // This one label style, bodyLarge in onSurface, is shared by both toggle rows and the file
    // options content.
    val label = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface)

    // The local helper fixes colours and a 56 dp minimum height, so both toggles look alike and
    // each call supplies only title, state and callback.
    @Composable
    fun Setting(
        title: String,
        checked: Boolean,
        onChange: (Boolean) -> Unit
    ) {
        SettingsToggleRow(
            title, checked, true, label, colors.primary, colors.onPrimary,
            colors.surfaceVariant, colors.onSurfaceVariant, colors.outline,
            minHeight = 56.dp, onChange = onChange
        )
    }

    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        // This master toggle does not disable the controls below it; the schedule block follows
        // scheduleEnabled instead of values.enabled.
        Setting("Enable all device syncs", values.enabled, onEnabled)
        SyncScheduleContent(
            values.whenAppOpens, values.intervalHours, onAppOpen, onIntervalStep,
            enabled = scheduleEnabled
        )
        // Slot so callers can swap in their own retry controls; it defaults to
        // ObvoToSyncRetrySection.
        retrySettings()
        Text("Default sync options", Modifier.padding(top = 16.dp, bottom = 4.dp), style = headingStyle)
        Text(
            "These options apply to pairs that use defaults. Changes may require approval on the paired device.",
            Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.bodySmall
        )
        // The controls stay visible while locked; this note is added and SyncFileOptionsContent
        // receives enabled = false.
        if (!defaultsEnabled) {
            Text("Sync options are locked while a run or save is in progress.", style = MaterialTheme.typography.bodySmall)
        }
        val defaults = values.defaults
        // Only these six fields are exposed for editing. Any other fields of defaults never reach
        // SyncFileOptionsContent.
        val selection = SyncFileOptionsSelection(
            defaults.excludeHidden, defaults.excludeSubfolders, defaults.deleteEmpty,
            defaults.permanent, defaults.instant, defaults.nameFilter
        )
        // Because the result is built with defaults.copy, fields not in the selection are carried
        // over unchanged; for example, toggling only excludeHidden yields options that differ from
        // defaults in that field alone.
        SyncFileOptionsContent(
            selection, enabled = defaultsEnabled,
            style = label,
            onChange = { next ->
                val options = defaults.copy(
                    excludeHidden = next.excludeHidden, excludeSubfolders = next.excludeSubfolders,
                    deleteEmpty = next.deleteEmpty, instant = next.instant,
                    permanent = next.permanent, nameFilter = next.nameFilter
                )
                // Only report a change when the edited options differ from the current defaults
                if (options != defaults) onDefaults(options)
            }
        )
        // This Pro toggle is not gated by defaultsEnabled, so it stays editable while the default
        // options are locked.
        Setting("Private server notifications · Pro", values.privateNotifications, onPrivateNotifications)
    }
}

@Composable
fun SyncSettingsNavigation(
    serverVerified: Boolean,
    onOpen: (SyncSettingsDestination) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val title = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface)
    val detail = MaterialTheme.typography.bodySmall.copy(color = colors.onSurfaceVariant)
    // The divider is onSurfaceVariant at 12% opacity, giving a faint line between rows.
    val divider = colors.onSurfaceVariant.copy(alpha = 0.12f)
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        // With chevron off and no click handler, this row only reports status; its detail text
        // switches on serverVerified.
        SettingsActionRow(
            "Server access",
            if (serverVerified) "Verified · private queued requests"
            else "Restore Pro to enable private queued requests",
            title, detail, colors.onSurface, divider,
            chevron = false, onClick = null
        )
        // Rows follow the declaration order of the enum entries, and each click passes its own
        // destination to onOpen.
        SyncSettingsDestination.entries.forEach { destination ->
            SettingsActionRow(
                destination.label, destination.detail, title, detail, colors.onSurface,
                divider, onClick = { onOpen(destination) }
            )
        }
    }
}

// Default retry section: says how dropped connections are retried; the delay itself is edited by
// the caller's own section.
@Composable
internal fun ObvoToSyncRetrySection() {
    // This heading uses titleMedium directly, so it does not follow any headingStyle given to
    // SyncSettingsBody.
    Text("Connection retries", Modifier.padding(top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
    Text(
        "After a connection drops, automatic retries wait a while. Refresh retries immediately.",
        Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall
    )
}
