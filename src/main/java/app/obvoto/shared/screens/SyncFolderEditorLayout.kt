/*
 * Renders the editor for a sync folder pair and its related dialogs. The editor is a header with
 * close, options, save and run actions, above a body of fields and slots. Callers own all state:
 * they pass forms and option values in, receive user intent through callbacks, and supply the
 * policy and connection content as composable slots. The policy section makes sync method and file
 * options read-only whenever a managed explanation is given. The two dialogs confirm trusting a
 * peer's edits and offer to run a sync after saving.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncPlan
import app.obvoto.shared.controls.EditorHeader
import app.obvoto.shared.controls.HeaderTextAction
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.controls.SettingsToggleRow

@Composable
fun SyncFolderEditorLayout(
    actions: SyncFolderEditorActions,
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    closeIcon: @Composable () -> Unit,
    optionsIcon: @Composable () -> Unit,
    endpoints: SyncFolderEndpointsForm,
    schedule: SyncFolderScheduleForm,
    textStyle: TextStyle,
    commandStyle: TextStyle,
    policy: @Composable () -> Unit,
    connection: @Composable () -> Unit,
    creatingFolder: Boolean,
    modifier: Modifier = Modifier,
    bodyModifier: @Composable ColumnScope.() -> Modifier = { Modifier },
    bodySpacing: Dp = 0.dp,
    endpointsTop: Dp = 0.dp,
    endpointsBottom: Dp = 0.dp,
    notice: SyncFolderEditorNote? = null,
    materialActions: Boolean = false,
    trust: SyncFolderEditorTrust? = null,
    footer: List<SyncFolderEditorNote> = emptyList(),
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // While actions.saving is true, the save label reads "Saving…" and the button is disabled
        // even if saveEnabled is true, which blocks repeat saves. For example, saveEnabled true
        // and saving false gives an enabled "Save". The materialActions flag only swaps the button
        // widget, not this logic.
        EditorHeader(
            title = "Folder pair",
            titleStyle = titleStyle,
            actionStyle = actionStyle,
            closeLabel = "Close folder pair",
            optionsLabel = "Folder pair options",
            onClose = actions.onClose,
            onSave = actions.onSave,
            onOptions = actions.onOptions,
            onRun = actions.onRun,
            closeIcon = closeIcon,
            optionsIcon = optionsIcon,
            saveAction = { if (materialActions) TextButton(actions.onSave, enabled = actions.saveEnabled && !actions.saving) { Text(if (actions.saving) "Saving…" else "Save") } else HeaderTextAction(if (actions.saving) "Saving…" else "Save", actionStyle, actions.onSave, actions.saveEnabled && !actions.saving) },
            runEnabled = actions.runEnabled,
        )
        // bodyModifier is a ColumnScope extension called inside the outer Column, so callers can
        // return scope-only modifiers such as weight. bodySpacing is inserted only between
        // children that are actually emitted, so absent optional rows leave no gap.
        Column(bodyModifier().fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(bodySpacing), horizontalAlignment = Alignment.Start) {
            notice?.let {
                BasicText(
                    text = it.text,
                    modifier = Modifier.padding(it.padding),
                    style = it.style,
                )
            }
            // The remove command appears only when onRemove is non-null; removeEnabled controls
            // whether it can be tapped.
            actions.onRemove?.let { action ->
                if (materialActions) {
                    TextButton(onClick = action, enabled = actions.removeEnabled) { Text("Remove from sync") }
                } else {
                    SyncPairCommandButton(
                        command = SyncPairCommand(
                            label = "Remove from sync",
                            enabled = actions.removeEnabled,
                            onClick = action,
                        ),
                        textStyle = commandStyle,
                    )
                }
            }
            // The connection slot is placed here when a new folder is being created, and after the
            // policy slot otherwise, so it renders exactly once either way.
            if (creatingFolder) {
                connection()
            }
            SyncFolderEditorFields(
                form = endpoints,
                textStyle = textStyle,
                commandStyle = commandStyle,
                top = endpointsTop,
                bottom = endpointsBottom,
            )
            SyncFolderScheduleFields(schedule, textStyle)
            // The trust toggle appears only when trust is supplied, always enabled, with colors
            // taken from the current Material color scheme. Toggling reports through
            // trust.onChange and leaves checked to the caller.
            trust?.let {
                val palette = MaterialTheme.colorScheme
                SettingsToggleRow(
                    title = "Auto-approve edits from Cloud device",
                    checked = it.checked,
                    enabled = true,
                    textStyle = it.style,
                    active = palette.primary,
                    onActive = palette.onPrimary,
                    inactive = palette.surfaceVariant,
                    onInactive = palette.onSurfaceVariant,
                    outline = palette.outline,
                    minHeight = 48.dp,
                    onChange = it.onChange,
                )
            }
            policy()
            if (!creatingFolder) {
                connection()
            }
            // Footer notes render in list order, each with its own padding and style; an empty
            // list adds nothing.
            footer.forEach {
                BasicText(it.text, modifier = Modifier.padding(it.padding), style = it.style)
            }
        }
    }
}

@Composable
fun SyncFolderEditorPolicy(
    mode: SyncPlan.Mode,
    managedExplanation: String?,
    methodExpanded: Boolean,
    options: SyncOptions,
    inheritsOptions: Boolean,
    textStyle: TextStyle,
    methodStyle: TextStyle,
    detailStyle: TextStyle,
    headingStyle: TextStyle,
    onMethodExpand: () -> Unit,
    onMethodSelect: (String) -> Unit,
    onOptions: (SyncOptions) -> Unit,
    onInheritOptions: (Boolean) -> Unit,
    onDefaults: () -> Unit,
) {
    // Editing is allowed only when managedExplanation is null; any non-null string, even an empty
    // one, locks the method and option controls.
    val canEdit = managedExplanation == null
    SettingsSectionHeading("Sync method", headingStyle)
    // Choices cover every SyncPlan.Mode entry and are matched to the current mode by name. The
    // explanation prefers the managed text, falling back to the mode's description.
    SyncMethodPicker(
        label = mode.forLocalDevice(node = !canEdit).label,
        selected = mode.name,
        choices = SyncPlan.Mode.entries.map { SyncMethodChoice(it.name, it.label, it.description) },
        explanation = managedExplanation ?: mode.description,
        expanded = methodExpanded,
        enabled = canEdit,
        titleStyle = methodStyle,
        detailStyle = detailStyle,
        onExpand = onMethodExpand,
        onSelect = onMethodSelect,
    )
    // File options are editable only when editing is allowed and defaults are not inherited. For
    // example, canEdit true and inheritsOptions true disables them, since the inherited defaults
    // apply.
    SyncFileOptionsContent(options, enabled = canEdit && !inheritsOptions, style = methodStyle, onChange = onOptions)
    // The inherit switch ignores inheritsOptions so the user can turn inheritance off again; only
    // the managed lock disables it.
    SyncDefaultFileOptions(
        inherited = inheritsOptions,
        enabled = canEdit,
        style = textStyle,
        onInherit = onInheritOptions,
        onDefaults = onDefaults,
    )
}

@Composable
fun SyncFolderTrustConfirmation(peerName: String, folderName: String, onDismiss: () -> Unit, onTrust: () -> Unit) {
    // Tapping outside and "Keep approval" both call onDismiss; only the confirm button calls
    // onTrust, which must also close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onTrust) { Text("Trust for this folder") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Keep approval") } },
        title = { Text("Trust automatic edits?") },
        text = {
            Text(
                "Trust changes from $peerName for $folderName?\n\n" +
                    "The Cloud device can change this folder's sync method and deletion rules without asking again. " +
                    "Its rules may replace files or permanently delete them. Only this accepted folder is trusted; " +
                    "new folders and destination changes still require approval. You can turn trust off here at any time.",
            )
        },
    )
}

@Composable
fun SyncFolderSavedDialog(message: String, onDismiss: () -> Unit, onRun: (() -> Unit)? = null) {
    // With onRun, the confirm button runs the sync and "Not now" dismisses; without it, a lone
    // "OK" calls onDismiss, and passing a null dismissButton omits the second button. Run does not
    // call onDismiss, so the caller closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onRun ?: onDismiss) { Text(if (onRun == null) "OK" else "Run sync") } },
        dismissButton = onRun?.let { { TextButton(onClick = onDismiss) { Text("Not now") } } },
        title = { Text("Sync updated") },
        text = { Text(message) },
    )
}
