/*
 * Renders the editor for one sync folder pair as two columns: the endpoints (name, folder on the
 * paired device, local receiving folder) and the schedule (enable, inherit and interval). Neither
 * column holds state of its own. Every value and callback comes from SyncFolderEndpointsForm or
 * SyncFolderScheduleForm, and user actions leave only through those callbacks, so the caller must
 * supply a new form for a change to appear. Private helpers share the bordered path field, the
 * toggle row styling and the interval stepper between the two columns.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.IntervalStepper
import app.obvoto.shared.controls.SettingsRadioGroup
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Endpoints column. The top and bottom values become the column's outer padding, so the caller
 * controls the space around it.
 */
@Composable
fun SyncFolderEditorFields(
    form: SyncFolderEndpointsForm,
    textStyle: TextStyle,
    commandStyle: TextStyle,
    top: Dp,
    bottom: Dp,
) {
    // Read once here and used for the radio group's accent and label colours.
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = top, bottom = bottom),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = form.name,
            onValueChange = form.onName,
            enabled = form.nameEnabled,
            readOnly = false,
            textStyle = textStyle,
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The peer name and destination are joined with a newline, so the field shows two lines,
        // for example "Laptop" above "Pictures". When the separate destination button is shown,
        // the field is not clickable, so only one control toggles expansion. Otherwise a tap on
        // the field calls onExpand, or does nothing when onExpand is null.
        SyncFolderPathField(
            label = "Folder on paired device",
            value = listOf(form.peerName, form.destination).joinToString(separator = "\n"),
            textStyle = textStyle,
            onClick = if (form.showDestinationButton) null else form.onExpand,
        )
        // The button appears only when the form asks for it and there is an expand callback for it
        // to run.
        if (form.showDestinationButton && form.onExpand != null) {
            SyncPairCommandButton(
                command = SyncPairCommand("Change destination", onClick = form.onExpand),
                textStyle = commandStyle,
            )
        }
        // The picker also needs onExpand to be non-null, so a form with expanded set but no expand
        // callback never shows it.
        if (form.expanded && form.onExpand != null) {
            if (form.choices.isNotEmpty()) {
                // The options and onPick both index the same form.choices list, so a selected
                // index maps back to the right choice. indexOfFirst yields -1 when selectedId
                // matches no choice. The onSelect lambda is remembered per form and is rebuilt
                // when a different form arrives.
                SettingsRadioGroup(
                    labels = form.choices.map { it.label },
                    selected = form.choices.indexOfFirst { it.id == form.selectedId },
                    onSelect = remember(form) { { index -> form.onPick(form.choices[index]) } },
                    style = textStyle,
                    active = colors.primary,
                    outline = colors.onSurfaceVariant,
                )
            } else {
                // With no folders loaded there is nothing to pick, so a hint replaces the radio
                // group.
                BasicText(
                    text = "Refresh the paired device to load its folders.",
                    style = textStyle,
                )
            }
            // The optional help text sits under the picker or the hint, in either case.
            form.destinationHelp?.let { BasicText(text = it, style = textStyle) }
        }
        // The local folder field is never clickable. It changes only through the receiving folder
        // button below.
        SyncFolderPathField(
            label = "Local folder on this device",
            value = form.localPath,
            textStyle = textStyle,
        )
        // Without a receivingFolder in the form, the local folder is shown read-only and no change
        // controls appear.
        form.receivingFolder?.let { receivingFolder ->
            SyncPairCommandButton(
                command = SyncPairCommand(
                    label = "Change receiving folder",
                    onClick = receivingFolder.onPick,
                ),
                textStyle = commandStyle,
            )
            // A non-null suggestedPath triggers the repeated-folder warning and a button that
            // calls onUseSuggestion.
            receivingFolder.suggestedPath?.let { suggestion ->
                BasicText(
                    text =
                        "This path repeats the folder name. If that was unintended, select " +
                            "the parent folder below and Save.",
                    style = textStyle,
                )
                // The suggestion is put into the label as it is, so the user sees the exact path
                // they would switch to.
                SyncPairCommandButton(
                    command = SyncPairCommand(
                        label = "Use $suggestion",
                        onClick = receivingFolder.onUseSuggestion,
                    ),
                    textStyle = commandStyle,
                )
            }
            // Suppressed when the previous path is the current one: that is not a change.
            receivingFolder.previousPath
                .takeIf { it != form.localPath }
                ?.let { previousPath ->
                    BasicText(
                        text =
                            "Save changes the receiving location only. Files in $previousPath stay " +
                                "there. This pair will be paused; review the new destination and " +
                                "enable it when ready. The next run compares the new folder from " +
                                "scratch.",
                        style = textStyle,
                    )
                }
        }
    }
}

/**
 * A read-only outlined field showing [label] above [value] on the screen's background colour.
 * When [onClick] is given, the whole field acts as a button.
 */
@Composable
private fun SyncFolderPathField(
    label: String,
    value: String,
    textStyle: TextStyle,
    onClick: (() -> Unit)? = null,
) {
    // Role.Button tells accessibility services that the field acts as a button, and only when a
    // click handler exists.
    val clickModifier = if (onClick != null) {
        Modifier.clickable(role = Role.Button, onClick = onClick)
    } else {
        Modifier
    }
    // The click modifier comes after fillMaxWidth, so the whole full-width card takes taps.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().then(clickModifier),
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.outlinedCardColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The label keeps the labelMedium type scale but takes its colour from textStyle, so
            // label and value share a colour.
            BasicText(
                text = label,
                style = MaterialTheme.typography.labelMedium.copy(color = textStyle.color),
            )
            BasicText(text = value, style = textStyle)
        }
    }
}

/**
 * Schedule column of a folder pair: enable toggle or notice, inherit toggle, interval stepper
 * and the schedule notice.
 */
@Composable
fun SyncFolderScheduleFields(
    form: SyncFolderScheduleForm,
    textStyle: TextStyle,
) {
    // Read once and passed to each helper, which styles its toggle or stepper from it.
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Either the enable toggle or, when there is no enable callback, the optional notice. When
        // both are null, nothing is shown here.
        if (form.onEnable != null) {
            SyncFolderScheduleToggle(
                form, textStyle, colors, "Folder pair enabled", form.included,
                form.onEnable,
            )
        } else {
            form.enableNotice?.let { BasicText(text = it, style = textStyle) }
        }
        // The interval stepper is placed exactly once: here when intervalFirst is true, or after
        // the inherit toggle when it is false.
        if (form.intervalFirst) SyncFolderScheduleInterval(form, textStyle, colors)
        // The inherit toggle is on while hours is null. Turning it off sends defaultHours, for
        // example 6, and turning it back on sends null.
        form.onChangeHours?.let { onChangeHours ->
            SyncFolderScheduleToggle(
                form, textStyle, colors, form.inheritLabel, form.hours == null,
                remember(onChangeHours, form) {
                    { inherited -> onChangeHours(if (inherited) null else form.defaultHours) }
                },
            )
        }
        // This is the counterpart of the intervalFirst check above.
        if (!form.intervalFirst) SyncFolderScheduleInterval(form, textStyle, colors)
        form.scheduleNotice?.let { BasicText(text = it, style = textStyle) }
    }
}

/**
 * Every toggle takes its enabled state from form.enabled, so a disabled form greys out both the
 * enable and inherit rows.
 */
@Composable
private fun SyncFolderScheduleToggle(
    form: SyncFolderScheduleForm,
    textStyle: TextStyle,
    colors: ColorScheme,
    name: String,
    value: Boolean,
    action: (Boolean) -> Unit,
) {
    SettingsToggleRow(
        title = name,
        checked = value,
        enabled = form.enabled,
        textStyle = textStyle,
        active = colors.primary,
        onActive = colors.onPrimary,
        inactive = colors.surfaceVariant,
        onInactive = colors.onSurfaceVariant,
        outline = colors.outline,
        minHeight = 48.dp,
        onChange = action,
    )
}

/**
 * This is the stepper for the pair's sync interval in hours, bounded to 0..24.
 */
@Composable
private fun SyncFolderScheduleInterval(
    form: SyncFolderScheduleForm,
    textStyle: TextStyle,
    colors: ColorScheme,
) {
    // When showInterval is false, nothing is emitted, whichever position intervalFirst chose.
    if (!form.showInterval) return
    val label = syncScheduleLabel(form.interval)
    // The stepper is enabled only when the form is enabled and onChangeHours exists, since
    // onChange does nothing without that callback. Stepping past a bound clamps: an interval of 24
    // plus 1 sends 24.
    IntervalStepper(
        label = label,
        value = form.interval,
        minValue = 0,
        maxValue = 24,
        enabled = form.enabled && form.onChangeHours != null,
        decreaseDescription = "Decrease sync interval",
        increaseDescription = "Increase sync interval",
        labelStyle = textStyle,
        buttonStyle = textStyle.copy(color = colors.onSecondary),
        buttonColor = colors.secondary,
        // The stepped value is kept within the stepper's own 0..24 bounds.
        onStep = remember(form) {
            { delta -> form.onChangeHours?.invoke((form.interval + delta).coerceIn(0, 24)) }
        },
    )
}
