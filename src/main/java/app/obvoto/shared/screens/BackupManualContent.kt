/*
 * Builds the manual backup settings screen out of stacked sections. BackupManualSection draws one
 * section: an optional heading, an intro slot, category rows, action rows and a review slot, in
 * that order. PortableBackupManualContent fills several of these sections. Its buttons report
 * PortableBackupAction values through onAction, while restore buttons first go through a local
 * confirmation state. BackupReviewSummary and BackupStatusMessage draw summary text and spoken
 * status text. The confirmation state is keyed on restorePreview, so a new or cleared preview
 * drops any pending confirmation.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsCheckboxRow
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.controls.SettingsToggleRow

/** Shared manual backup rows: optional heading, category rows, action rows and intro/review slots. */
@Composable
fun BackupManualSection(
    heading: String?,
    style: BackupSettingsStyle,
    categories: List<BackupCategoryOption> = emptyList(),
    actions: List<BackupManualAction> = emptyList(),
    categoryToggles: Boolean = false,
    intro: @Composable () -> Unit = {},
    review: @Composable () -> Unit = {},
) {
    Column {
        // A null heading draws no heading row. A heading uses the detail style recoloured with the
        // primary colour.
        heading?.let {
            SettingsSectionHeading(
                it,
                style.detail.copy(color = style.primary),
            )
        }
        // Intro is drawn before the category rows, so text passed here sits at the top of the
        // section, under the heading.
        intro()
        categories.forEach { option ->
            if (categoryToggles) {
                SettingsToggleRow(
                    title = option.label,
                    checked = option.checked,
                    enabled = option.enabled,
                    textStyle = style.title,
                    active = style.primary,
                    onActive = style.onPrimary,
                    inactive = style.surfaceVariant,
                    onInactive = style.onSurfaceVariant,
                    outline = style.outline,
                    minHeight = style.toggleHeight,
                    onChange = option.onChange,
                )
            } else {
                // These arguments are positional, so their order must match the parameters of
                // SettingsCheckboxRow. Unlike the switch, no inactive or outline colours are
                // passed.
                SettingsCheckboxRow(
                    option.label,
                    option.checked,
                    option.enabled,
                    style.title,
                    style.primary,
                    style.onPrimary,
                    style.onSurfaceVariant,
                    onChange = option.onChange,
                )
            }
            // The extra row shows when there is non-blank result text or a retry callback. For
            // example, a null result with a retry set gives an empty text area plus a Rerun
            // button.
            if (!option.result.isNullOrBlank() || option.retry != null) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 40.dp, end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text takes the leftover width even when it is empty, which keeps the
                    // Rerun button at the end of the row.
                    BasicText(option.result.orEmpty(), Modifier.weight(1f), style.detail)
                    option.retry?.let {
                        // Rerun follows the option's enabled flag, so a disabled category cannot
                        // be rerun.
                        TextButton(
                            onClick = it,
                            enabled = option.enabled,
                            modifier = Modifier.semantics(mergeDescendants = false) {
                                // Each Rerun button names its own category, so screen readers can
                                // tell apart the identical visible labels.
                                contentDescription = "Rerun ${option.label} backup"
                            },
                        ) { Text("Rerun") }
                    }
                }
            }
        }
        // Each action becomes one SettingsActionRow, and its perform lambda is the click handler.
        actions.forEach {
            SettingsActionRow(
                it.label, it.detail, style.title, style.detail, style.onSurfaceVariant,
                style.divider, it.enabled, it.chevron, onClick = it.perform,
            )
        }
        // The review slot comes after the actions, so content passed here appears below the
        // buttons.
        review()
    }
}

/** Shows an optional report above a backup summary. */
@Composable
fun BackupReviewSummary(
    summary: String,
    style: TextStyle,
    report: String? = null,
    modifier: Modifier = Modifier,
) {
    // The 8 dp gap only shows up when a report is drawn above the summary.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null, empty or whitespace-only report is skipped entirely.
        if (!report.isNullOrBlank()) {
            BasicText(report, style = style)
        }
        BasicText(
            summary,
            style = style,
        )
    }
}

/** Announces a backup status message through a polite live region. */
@Composable
fun BackupStatusMessage(message: String, style: TextStyle, modifier: Modifier = Modifier) {
    BasicText(
        message,
        modifier.fillMaxWidth().semantics {
            // A polite live region asks accessibility services to read changes to this text
            // without cutting off speech that is already in progress.
            liveRegion = LiveRegionMode.Polite
        },
        style = style,
    )
}

/** Portable-backup workflow: save, load, review and restore confirmation. */
@Composable
fun PortableBackupManualContent(
    style: BackupSettingsStyle,
    categories: List<BackupCategoryOption>,
    busy: Boolean,
    hasBackupAttempt: Boolean,
    hasRecovery: Boolean,
    hasStagedBackup: Boolean,
    backupReview: String?,
    restorePreview: String?,
    referenceAudit: String?,
    replace: Boolean,
    onReplace: (Boolean) -> Unit,
    onAction: (PortableBackupAction) -> Unit,
    onRestore: (Boolean) -> Unit,
) {
    // Saving, reviewing and restoring need the screen to be idle and at least one category
    // checked. An empty category list gives false and disables them all.
    val canRun = !busy && categories.any(BackupCategoryOption::checked)
    // Null means no dialog is shown. True or false records whether Replace was on when the restore
    // button was pressed.
    var confirming by remember(restorePreview) { mutableStateOf<Boolean?>(null) }
    Column {
        BackupManualSection(
            "INCLUDE IN BACKUP",
            style,
            categories,
            actions = buildList {
                // "Rerun all" only appears after a backup attempt. It sends the same PREPARE
                // action as "Save backup".
                if (hasBackupAttempt) {
                    add(BackupManualAction(
                        "Rerun all", "Save all checked options to a new backup file", canRun,
                    ) { onAction(PortableBackupAction.PREPARE) })
                }
                // While busy, the label reads "Working…", and canRun is false, so the row is also
                // disabled.
                add(BackupManualAction(
                    if (busy) "Working\u2026" else "Save backup",
                    "Save one portable file for Dev or Release",
                    canRun,
                ) { onAction(PortableBackupAction.PREPARE) })
            },
        )
        // The gathered summary goes into the intro slot, so it appears above the "Save reviewed
        // backup" button.
        backupReview?.let { summary ->
            BackupManualSection(
                "BACKUP REVIEW",
                style,
                actions = listOf(BackupManualAction(
                    "Save reviewed backup",
                    "Save this gathered snapshot, then reopen it to verify every included option",
                    !busy,
                ) { onAction(PortableBackupAction.SAVE_REVIEWED) }),
                intro = {
                    BackupReviewSummary(summary, style.title, modifier = Modifier.padding(8.dp))
                },
            )
        }
        // This untitled section holds the file actions. Most of them only need the screen to be
        // idle, not a checked category.
        BackupManualSection(
            null,
            style,
            actions = buildList {
                add(BackupManualAction(
                    "Save new backup in a folder",
                    "For providers that cannot read a new file before writing. Creates a " +
                        "separate file and verifies it; existing backups are kept.",
                    canRun,
                ) { onAction(PortableBackupAction.SAVE_IN_FOLDER) })
                add(BackupManualAction(
                    "Manage file access", "Grant access before restoring unavailable files",
                    !busy,
                ) { onAction(PortableBackupAction.MANAGE_ACCESS) })
                add(BackupManualAction(
                    "Load backup", "Choose a previously saved .obvoto file", !busy,
                ) { onAction(PortableBackupAction.LOAD) })
                // The recovery loader is only offered when the caller reports that an earlier
                // automatic backup exists.
                if (hasRecovery) {
                    add(BackupManualAction(
                        "Load previous data",
                        "Recover the automatic backup from before the last restore", !busy,
                    ) { onAction(PortableBackupAction.LOAD_RECOVERY) })
                }
                // Review is offered for a staged backup only until a preview exists. After that,
                // the preview section takes its place.
                if (hasStagedBackup && restorePreview == null) {
                    add(BackupManualAction(
                        "Review selected categories", enabled = canRun,
                    ) { onAction(PortableBackupAction.REVIEW) })
                }
            },
        )
        // The review slot stacks the preview summary with any reference audit report, the
        // Replace/Merge switch, and a nested section holding the restore button. Pressing that
        // button only stores the current replace value, which opens the confirmation below.
        restorePreview?.let { summary ->
            BackupManualSection(
                "RESTORE PREVIEW",
                style,
                actions = listOf(BackupManualAction(
                    "Check unavailable references",
                    "Read-only check of saved favorites and Starred locations on this device",
                    !busy,
                ) { onAction(PortableBackupAction.AUDIT_REFERENCES) }),
                review = {
                    BackupReviewSummary(
                        summary, style.title, referenceAudit, Modifier.padding(8.dp),
                    )
                    SettingsToggleRow(
                        "Replace selected categories instead of Merge",
                        replace,
                        !busy,
                        style.title,
                        style.primary,
                        style.onPrimary,
                        style.surfaceVariant,
                        style.onSurfaceVariant,
                        style.outline,
                        minHeight = style.toggleHeight,
                        onChange = onReplace,
                    )
                    BackupManualSection(
                        null,
                        style,
                        actions = listOf(BackupManualAction(
                            if (replace) {
                                "Replace from backup"
                            } else {
                                "Merge from backup"
                            },
                            "An automatic recovery backup is kept before restoring",
                            canRun,
                        ) { confirming = replace }),
                    )
                },
            )
        }
    }
    // The dialog is drawn outside the Column and uses the stored replace value for its title. On
    // confirm, it clears the state first and then checks canRun again, so no restore starts if the
    // screen became busy or all categories were unchecked while the dialog was open.
    confirming?.let { replaceScope ->
        BackupRestoreConfirmation(
            title = if (replaceScope) "Replace selected data?" else "Merge backup?",
            summary = "Library originals stay in place. Selected tool data and attachment copies will " +
                "be restored. Unavailable library references are skipped. Imported automation stays " +
                "off until you review it. The selected settings will be applied.",
            onRestore = {
                confirming = null
                if (canRun) onRestore(replaceScope)
            },
            onCancel = { confirming = null },
            restoreEnabled = canRun,
        )
    }
}
