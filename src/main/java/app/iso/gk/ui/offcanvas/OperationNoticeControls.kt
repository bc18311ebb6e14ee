/*
 * Adds notification preference switches to a GroupedMenuUi. Each switch is backed by a read lambda
 * and a write lambda over TransferDialogPrefs or SyncPreferences. Every switch goes through the
 * private toggle helper, which adds the row with shared sizing and tags it "operation.notice".
 * stages, transfers and plugins each append a different set of rows, so the function a sheet calls
 * decides what it shows; NotificationSettingsSheet calls stages.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.sync.SyncPreferences
import app.iso.gk.utils.TransferDialogPrefs
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage

import com.google.android.material.switchmaterial.SwitchMaterial

internal object OperationNoticeControls {

    private fun toggle(menu: GroupedMenuUi, title: String, read: () -> Boolean, change: (Boolean) -> Unit) {
        SharedToggleControls.add(menu, title, read, minHeight = 52, textReference = SwitchMaterial(menu.context).apply { textSize = 16f }, change = change)
        // Assumes SharedToggleControls.add has just appended the new row as the last child of
        // menu.column; otherwise the tag lands on another view.
        menu.column.getChildAt(menu.column.childCount - 1).tag = "operation.notice"
    }

    /**
     * Adds one section per DialogPlugin holding one switch per DialogStage, so these rows number
     * plugins times stages. The reminder, other-notice and automation rows follow them.
     */
    fun stages(menu: GroupedMenuUi) {
        DialogPlugin.entries.forEach { plugin ->
            menu.sharedSection(plugin.label)
            DialogStage.entries.forEach { stage ->
                toggle(
                    menu,
                    stage.label,
                    { TransferDialogPrefs.stage(menu.context, plugin, stage) },
                    { TransferDialogPrefs.setStage(menu.context, plugin, stage, it) }
                )
            }
        }
        listOf("note" to "Notes", "todo" to "To-do lists").forEach { (id, label) ->
            menu.sharedSection(label)
            toggle(
                menu,
                "Scheduled reminder",
                { TransferDialogPrefs.pluginEnabled(menu.context, "$id-reminder") },
                { TransferDialogPrefs.setPluginEnabled(menu.context, "$id-reminder", it) }
            )
        }
        menu.sharedSection("OTHER NOTICES")
        toggle(
            menu,
            "Sync pairing notices",
            { !SyncPreferences.hidden(menu.context) },
            {
                DialogStage.entries.forEach { stage ->
                    TransferDialogPrefs.setStage(menu.context, DialogPlugin.SYNC, stage, TransferDialogPrefs.stage(menu.context, DialogPlugin.SYNC, stage))
                }
                SyncPreferences.setHidden(menu.context, !it)
            }
        )
        toggle(
            menu,
            "Automation suggestions",
            { TransferDialogPrefs.pluginEnabled(menu.context, "automation") },
            { TransferDialogPrefs.setPluginEnabled(menu.context, "automation", it) }
        )
    }

    fun transfers(menu: GroupedMenuUi) {
        val c = menu.context
        toggle(menu, "Show Move dialogs", { TransferDialogPrefs.moveEnabled(c) }, { TransferDialogPrefs.setMoveEnabled(c, it) })
        toggle(menu, "Show Copy dialogs", { TransferDialogPrefs.copyEnabled(c) }, { TransferDialogPrefs.setCopyEnabled(c, it) })
        toggle(menu, "Show Delete dialogs", { TransferDialogPrefs.deletionEnabled(c) }, { TransferDialogPrefs.setDeletionEnabled(c, it) })
        toggle(menu, "Show Duplicate Scan notices", { TransferDialogPrefs.duplicateEnabled(c) }, { TransferDialogPrefs.setDuplicateEnabled(c, it) })
    }

    fun plugins(menu: GroupedMenuUi) {
        val context = menu.context
        // with lets hidden and setHidden resolve to SyncPreferences. The inverted read and write
        // match the sync switch in stages, and both rows act on the same flag.
        with(SyncPreferences) {
            toggle(
                menu,
                "Sync notifications",
                { !hidden(context) },
                { setHidden(context, !it) }
            )
        }
        listOf(
            "quickshare" to "Quick Share",
            "organizer" to "Auto-organize",
            "automation" to "Automation"
        ).forEach { (id, name) ->
            toggle(
                menu,
                "$name notifications",
                { TransferDialogPrefs.pluginEnabled(context, id) },
                { TransferDialogPrefs.setPluginEnabled(context, id, it) }
            )
        }
    }
}
