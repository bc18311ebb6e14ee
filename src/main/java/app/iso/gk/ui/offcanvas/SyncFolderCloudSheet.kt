/*
 * Builds a bottom sheet for one folder pair with one peer, where the user can make this device
 * Cloud or answer a pending incoming Cloud handoff. `show` reads the peer's view of the sync
 * config once and finds the folder and any matching incoming offer. It then hosts the shared
 * Compose content in a GroupedMenuUi column. Error text and an in-flight flag are Compose state. A
 * handoff answer goes through `SyncFolderCloud.decide`, while choosing Cloud dismisses the sheet
 * and hands a draft folder to the caller's `onChoose`.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.LinearLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolderCloud
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPlan
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.screens.SyncCloudHandoffReview
import app.obvoto.shared.screens.SyncFolderCloudContent
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

object SyncFolderCloudSheet {
    /**
     * Shows the sheet for changing which device is Cloud for the [folderId] pair, including
     * the review of an incoming handoff offer when one is pending.
     */
    fun show(context: Context, peer: String, folderId: String, onChoose: (SyncFolders.Folder, Boolean) -> Unit): BottomSheetDialog {
        val cfg = SyncPeers.view(DeviceSync.config(context), peer)
        // Throws when the pair no longer exists in the peer view, so callers of `show` must expect
        // IllegalStateException.
        val folder = SyncFolders.list(cfg).firstOrNull { it.id == folderId }
            ?: throw IllegalStateException("This folder pair was removed")
        val local = DeviceSync.deviceName(context)
        val remote = cfg.getJSONObject("peer").optString("name", "Paired device")
        // Only the first incoming offer whose "folder" matches is used; with none, `pendingReview`
        // stays null.
        val pending = SyncFolderCloud.incoming(cfg).firstOrNull { it.optString("folder") == folder.id }
        val pendingReview = pending?.let {
            // `getJSONObject`, `getBoolean`, `getString`, `getInt` and `valueOf` throw on a
            // missing field or unknown mode name, which aborts `show` before any dialog exists.
            val preview = it.getJSONObject("targetPolicy")
            SyncCloudHandoffReview(
                it.getBoolean("cloudHere"),
                SyncPlan.Mode.valueOf(it.getString("targetMode")),
                preview.getInt("scheduleHours"),
                SyncOptionsJson.read(preview.getJSONObject("options")),
            )
        }
        val dialog = BottomSheetDialog(context)
        val sheet = GroupedMenuUi(context)
        sheet.header("Update Cloud Device") { dialog.dismiss() }
        val content = ComposeView(context)
        // Disposes the composition when the view leaves the window, so the remembered state ends
        // with the sheet.
        content.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        content.setContent {
            SharedAndroidTheme(sheet.column) {
            var error by remember { mutableStateOf<String?>(null) }
            var responding by remember { mutableStateOf(false) }
            // `!folder.received` marks this device as the current Cloud, the same test the choose
            // callback uses to refuse.
            SyncFolderCloudContent(folder.name, local, remote, !folder.received, pendingReview,
                SyncFolderCloud.pending(cfg, folder.id), error, responding,
                remember(pending, context, peer, dialog) { { accepted ->
                    checkNotNull(pending)
                    // `responding` blocks a second decide call while one is outstanding; the
                    // completion clears it and treats null as success (dismiss) and any string as
                    // the error to show.
                    if (!responding) {
                        responding = true
                        SyncFolderCloud.decide(context, peer, pending.getString("id"), accepted) {
                            responding = false
                            if (it == null) dialog.dismiss() else error = it
                        }
                    }
                } },
                remember(folder, peer, cfg, dialog, onChoose) { {
                    // Sets `error` to a refusal when this device is already Cloud or the folder's
                    // sync is running; only otherwise does it build a draft, and the success
                    // branch yields null to clear the error.
                    error = if (!folder.received) "This device is already Cloud for this folder pair." else {
                        if (DeviceSync.folderRunning(peer, folder.id)) {
                            "Stop this folder's sync before changing Cloud. Other devices can keep syncing."
                        } else {
                            val draft = SyncFolderCloud.draft(cfg, folder.id)
                            // The sheet closes before `onChoose` runs with the draft and `true`.
                            dialog.dismiss()
                            onChoose(draft, true)
                            null
                        }
                    }
                } },
                remember(dialog) { { dialog.dismiss() } },
                {
                    // Existing-backup disclosure shown with the incoming handoff review.
                    SyncBackupDisclosure(reviewStarting = true)
                },
                {
                    // Existing-backup disclosure shown before the Make Cloud confirm action.
                    SyncBackupDisclosure(reviewStarting = false)
                },
            ) { options -> SyncOptionsUi.Content(sheet, options, enabled = true, onChange = {}) }
        }
        }
        // Content goes under the header added above, full width and as tall as it needs.
        sheet.column.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        sheet.showExpanded(dialog)
        return dialog
    }
}
