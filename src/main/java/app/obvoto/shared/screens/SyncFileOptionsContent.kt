/*
 * Renders the editable per-sync file options as Compose controls, plus a row for falling back to
 * default options. The SyncOptions overload converts its value into a SyncFileOptionsSelection,
 * passes it to the selection overload, and merges each edited selection back into the full
 * options. The selection overload draws checkbox or toggle rows. Some rows limit one another:
 * subfolder exclusion and empty-folder deletion cancel each other, and the two delete modes act as
 * a radio pair. A local text state keeps the typed name pattern apart from the stored filter.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncOptions
import app.obvoto.shared.controls.SettingsCheckboxRow
import app.obvoto.shared.controls.SettingsToggleRow

@Composable
fun SyncFileOptionsContent(
    value: SyncOptions,
    enabled: Boolean,
    style: TextStyle,
    onChange: (SyncOptions) -> Unit,
) {
    // Keyed on value and onChange so the lambda is rebuilt after each change; a stale value would
    // let copy revert fields edited since.
    val onSelectionChange = remember(value, onChange) {
        { selection: SyncFileOptionsSelection ->
            val next = value.copy(
                excludeHidden = selection.excludeHidden,
                excludeSubfolders = selection.excludeSubfolders,
                deleteEmpty = selection.deleteEmpty,
                permanent = selection.permanent,
                instant = selection.instant,
                nameFilter = selection.nameFilter,
            )
            // Calling copy on the current value keeps every SyncOptions field outside the six
            // shown, and the equality check skips callbacks that would change nothing.
            if (next != value) onChange(next)
        }
    }
    SyncFileOptionsContent(
        value = SyncFileOptionsSelection(
            excludeHidden = value.excludeHidden,
            excludeSubfolders = value.excludeSubfolders,
            deleteEmpty = value.deleteEmpty,
            permanent = value.permanent,
            instant = value.instant,
            nameFilter = value.nameFilter,
        ),
        enabled = enabled,
        style = style,
        onChange = onSelectionChange,
    )
}

@Composable
fun SyncFileOptionsContent(
    value: SyncFileOptionsSelection,
    enabled: Boolean,
    style: TextStyle,
    onChange: (SyncFileOptionsSelection) -> Unit,
    checkboxes: Boolean = false,
    deleteEmptyAvailable: Boolean = true,
    instantAvailable: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    // Holds the raw typed pattern, which may be blank, while the selection stores "*" in its
    // place.
    var filterInput by remember { mutableStateOf(value.nameFilter) }
    LaunchedEffect(value.nameFilter) {
        // Example: the user clears the field, so "*" is sent; "".ifBlank gives "*", which matches,
        // so the field stays empty instead of showing "*". A blank filter (option off) is ignored,
        // so the last pattern survives for re-enabling.
        if (value.nameFilter.isNotBlank() && filterInput.ifBlank { "*" } != value.nameFilter) {
            filterInput = value.nameFilter
        }
    }
    Column {
        // Active defaults to enabled; the rows for empty-folder deletion and instant upload also
        // require platform availability.
        @Composable
        fun Option(label: String, checked: Boolean, active: Boolean = enabled, change: (Boolean) -> Unit) {
            if (checkboxes) SettingsCheckboxRow(label, checked, active, style, colors.primary, colors.onPrimary, colors.onSurfaceVariant, onChange = change)
            else SettingsToggleRow(label, checked, active, style, colors.primary, colors.onPrimary, colors.surfaceVariant, colors.onSurfaceVariant, colors.outline, minHeight = 52.dp, onChange = change)
        }
        Option("Exclude hidden files", value.excludeHidden) { onChange(value.copy(excludeHidden = it)) }
        Option("Exclude subfolders", value.excludeSubfolders) { onChange(value.copy(excludeSubfolders = it, deleteEmpty = value.deleteEmpty && !it)) }
        // The checked state is masked by excludeSubfolders as a second guard against both
        // appearing on.
        Option(if (deleteEmptyAvailable) "Delete empty subfolders" else "Delete empty subfolders · unavailable on Apple", value.deleteEmpty && !value.excludeSubfolders, enabled && deleteEmptyAvailable) { onChange(value.copy(deleteEmpty = it, excludeSubfolders = value.excludeSubfolders && !it)) }
        // The two delete rows act as a radio pair: only a change to checked applies, so unchecking
        // one is ignored and one mode always stays selected.
        Option("Delete — Move to Recycle Bin", !value.permanent) { if (it && value.permanent) onChange(value.copy(permanent = false)) }
        Option("Delete permanently — Skip Recycle Bin", value.permanent) { if (it && !value.permanent) onChange(value.copy(permanent = true)) }
        Option(if (instantAvailable) "Instant upload" else "Instant upload · unavailable on Apple", value.instant, enabled && instantAvailable) { onChange(value.copy(instant = it)) }
        if (value.instant && instantAvailable) Text(
            "Watches for file, favorite, and pin changes while obvoTo is open. Sync starts when the paired device is reachable.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Enabling restores the typed pattern, or "*" when none is typed; disabling stores "",
        // which hides the text field.
        Option("Select files by name", value.nameFilter.isNotBlank()) {
            onChange(value.copy(nameFilter = if (it) filterInput.ifBlank { "*" } else ""))
        }
        if (value.nameFilter.isNotBlank()) {
            // A blank entry is stored as "*", so the filter stays non-blank and the field stays
            // visible while the user retypes.
            OutlinedTextField(
                value = filterInput,
                onValueChange = {
                    filterInput = it
                    onChange(value.copy(nameFilter = it.ifBlank { "*" }))
                },
                enabled = enabled,
                textStyle = style,
                label = { Text("Name pattern") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Shows a row bound to the inherited flag, as a checkbox or a toggle, and a button that hands
 * control to onDefaults.
 */
@Composable
fun SyncDefaultFileOptions(
    inherited: Boolean,
    enabled: Boolean,
    style: TextStyle,
    onInherit: (Boolean) -> Unit,
    onDefaults: () -> Unit,
    checkbox: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    Column {
        if (checkbox) {
            SettingsCheckboxRow(
                title = "Use default sync options",
                checked = inherited,
                enabled = enabled,
                textStyle = style,
                active = colors.primary,
                onActive = colors.onPrimary,
                outline = colors.onSurfaceVariant,
                onChange = onInherit,
            )
        } else {
            SettingsToggleRow(
                title = "Use default sync options",
                checked = inherited,
                enabled = enabled,
                textStyle = style,
                active = colors.primary,
                onActive = colors.onPrimary,
                inactive = colors.surfaceVariant,
                onInactive = colors.onSurfaceVariant,
                outline = colors.outline,
                minHeight = 56.dp,
                onChange = onInherit,
            )
        }
        // The button text takes the primary colour so it reads as a link to the app-wide defaults.
        SyncPairCommandButton(
            SyncPairCommand("Default sync options · App settings", onClick = onDefaults),
            style.copy(color = colors.primary),
        )
    }
}
