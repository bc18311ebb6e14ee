/*
 * Routes an incoming folder-pair request to a bottom sheet and sends the user's answer back
 * through SyncFolderRequests. `show` checks for an edit first, then a tool request (handed to
 * ToolSyncUi), and treats anything else as a new folder pair. Both sheets built here go through
 * `sheet`, which puts a composable in a themed GroupedMenuUi and shows it expanded. The composable
 * receives the dialog so its actions can close it. Every accept or decline call is wrapped in
 * `runCatching`, so a failure keeps the sheet open and shows the exception message.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import app.iso.gk.notes.ToolSyncUi
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPlan
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.screens.SyncDeclineFolderRequest
import app.obvoto.shared.screens.SyncFolderChangeActions
import app.obvoto.shared.screens.SyncFolderChangeContent
import app.obvoto.shared.screens.SyncFolderReviewPolicy
import app.obvoto.shared.screens.SyncIncomingFolderActions
import app.obvoto.shared.screens.SyncIncomingFolderContent
import app.obvoto.shared.screens.SyncIncomingFolderForm
import app.obvoto.shared.screens.SyncRequestReviewKey
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

/**
 * Pair id, request id and consent version together form the review key; `getString` throws if
 * "pair" or "id" is absent.
 */
internal fun folderReviewKey(request: JSONObject) = SyncRequestReviewKey(
    request.getString("pair"),
    request.getString("id"),
    SyncFolderRequests.consentVersion(request),
)

object SyncFolderRequestDialog {
    // Order matters: an edit request goes to `showEdit` even if it names a tool, and a missing
    // "tool" reads as "" and falls through to `showFolder`; `choose` is used only there.
    fun show(
        context: Context,
        device: String,
        request: JSONObject,
        choose: (String) -> Unit,
    ): BottomSheetDialog = if (SyncFolderRequests.isEdit(request)) {
        showEdit(context, device, request)
    } else if (request.optString("tool").isNotBlank()) {
        ToolSyncUi.acceptSheet(context, device, request)
    } else {
        showFolder(context, device, request, choose)
    }

    private fun showFolder(
        context: Context,
        device: String,
        request: JSONObject,
        choose: (String) -> Unit,
    ): BottomSheetDialog {
        val options = SyncOptionsJson.read(request.optJSONObject("options"))
        val pairId = request.getString("id")
        val localPair = request.getString("pair")
        // The same id, local pair and consent version are passed to both accept and decline.
        val revision = SyncFolderRequests.consentVersion(request)
        return sheet(context, "Incoming folder pair") { dialog ->
            var name by remember { mutableStateOf(request.optString("name", "Folder")) }
            var error by remember { mutableStateOf<String?>(null) }
            val form = SyncIncomingFolderForm(
                device,
                request.optString("name", "a folder"),
                request.optString("mode"),
                options,
                name,
                "Keep this name or edit it. Default creates this folder in obvoTo/obvoTo Sync. Pick folder lets you select this folder itself or its parent. Selecting a folder with this name uses it directly.",
                request.optString("detail"),
            )
            // `form.acceptedName` returning null means the typed name is invalid. With
            // `useDefault`, the pair is accepted into the default folder's path and the sheet
            // closes only on success. Otherwise the sheet closes and `choose` receives the
            // accepted name so the caller can pick a folder.
            fun acceptName(useDefault: Boolean) {
                val accepted = form.acceptedName(name)
                if (accepted == null) {
                    error = "Enter a valid folder name"
                } else if (useDefault) {
                    runCatching {
                        SyncFolderRequests.accept(
                            context,
                            pairId,
                            SyncFolderRequests.defaultFolder().path,
                            accepted,
                            localPair,
                            revision,
                        )
                    }.onSuccess { dialog.dismiss() }
                        .onFailure { error = it.message ?: "Could not use the default folder" }
                } else {
                    dialog.dismiss()
                    choose(accepted)
                }
            }
            Column {
                SyncIncomingFolderContent(
                    form,
                    {
                        // Any edit clears the previous error.
                        name = it
                        error = null
                    },
                    error,
                )
                // Callbacks are cancel, accept into default folder, and accept then pick a folder,
                // in that order.
                SyncIncomingFolderActions(
                    form.canReview,
                    { dialog.dismiss() },
                    { acceptName(true) },
                    { acceptName(false) },
                )
                SyncDeclineFolderRequest {
                    // Same pattern as accepting: close on success, show the message on failure.
                    runCatching { SyncFolderRequests.decline(context, pairId, localPair, revision) }
                        .onSuccess { dialog.dismiss() }
                        .onFailure { error = it.message ?: "Could not decline request" }
                }
            }
        }
    }

    private fun showEdit(context: Context, device: String, request: JSONObject): BottomSheetDialog {
        // The previous summary exists only when the request carries a "previous" object.
        val previous = request.optJSONObject("previous")?.let(::summary)
        val proposed = summary(request)
        // Shown only when non-blank and different from "destination"; for example, "Docs" against
        // "Docs" gives null.
        val requestedDestination = request.optString("requestedDestination").takeIf {
            it.isNotBlank() && it != request.optString("destination")
        }
        return sheet(context, "Approve folder changes") { dialog ->
            var error by remember { mutableStateOf<String?>(null) }
            // Accepting passes the whole request to `acceptEdit`; declining uses the same id, pair
            // and consent version as a new-folder decline.
            fun respond(accept: Boolean) {
                runCatching {
                    if (accept) SyncFolderRequests.acceptEdit(context, request)
                    else SyncFolderRequests.decline(
                        context,
                        request.getString("id"),
                        request.getString("pair"),
                        SyncFolderRequests.consentVersion(request),
                    )
                }.onSuccess { dialog.dismiss() }
                    .onFailure { error = it.message ?: "Could not respond to this request" }
            }
            Column {
                SyncFolderChangeContent(
                    device,
                    request.optString("name", "this folder pair"),
                    previous,
                    proposed,
                    requestedDestination,
                    error,
                )
                SyncFolderChangeActions(
                    modeOf(request) != null,
                    { dialog.dismiss() },
                    { respond(false) },
                    { respond(true) },
                )
            }
        }
    }

    // Exact, case-sensitive name match; a missing mode reads as "" and gives null.
    private fun modeOf(request: JSONObject): SyncPlan.Mode? =
        SyncPlan.Mode.entries.firstOrNull { it.name == request.optString("mode") }

    private fun summary(value: JSONObject): String {
        // The summary text comes from mode, source path and the option flags and name filter read
        // from "options".
        val options = SyncOptionsJson.read(value.optJSONObject("options"))
        return SyncFolderReviewPolicy(
            value.optString("mode"),
            value.optString("sourcePath"),
            options.excludeHidden,
            options.excludeSubfolders,
            options.deleteEmpty,
            options.instant,
            options.permanent,
            options.nameFilter,
        ).summary()
    }

    // Builds, shows and returns the dialog; `content` runs inside the theme with that dialog so
    // its actions can dismiss it.
    private fun sheet(context: Context, title: String, content: @Composable (BottomSheetDialog) -> Unit): BottomSheetDialog {
        val dialog = BottomSheetDialog(context)
        val menu = GroupedMenuUi(context).apply { header(title) { dialog.dismiss() } }
        menu.column.addView(ComposeView(context).apply {
            setContent {
                SharedAndroidTheme(menu.column) {
                    content(dialog)
                }
            }
        },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
        // The scroll container is the dialog content, so tall review content can scroll.
        dialog.setContentView(menu.scroll)
        // Expanded on show, so the sheet opens fully instead of peeking.
        dialog.setOnShowListener { dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
        dialog.show()
        return dialog
    }
}
