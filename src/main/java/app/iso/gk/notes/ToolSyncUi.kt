/*
 * Adds a toolbar action that opens a bottom sheet for syncing one tool's data, or favorites and
 * pinned together, with a paired device, and also builds the consent sheet for an incoming
 * tool-sync request. show checks that the active profile is authorized and that sync access is
 * allowed, then lists eligible peers. Picking a peer runs a coroutine that, for each selected
 * tool, either reuses a matching sync folder or creates a new two-way one, then starts sync and
 * opens MainActivity's sync page. acceptSheet maps a request JSON onto accept, decline and later
 * actions through SyncFolderRequests. Both sheets host their Compose content inside
 * GroupedMenuUi's column through addSharedContent.
 */
package app.iso.gk.notes

import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolderDrafts
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPush
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.BookmarkSyncChoice
import app.obvoto.shared.screens.ToolSyncConsentContent
import app.obvoto.shared.screens.ToolSyncSetupContent
import app.obvoto.shared.screens.ToolSyncTarget
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ToolSyncUi {
    /**
     * The item is always shown as an action, and its click calls show with the same host and kind;
     * returning true consumes the click.
     */
    fun header(host: FragmentActivity, toolbar: MaterialToolbar, kind: String) {
        toolbar.menu.add("Sync").apply {
            setIcon(R.drawable.ic_device_sync)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener { show(host, kind); true }
        }
    }

    /**
     * Asks MainActivity, through extras, to show device sync on its "Sync" page; peer stays empty
     * when no device is chosen, as from the pair-device action.
     */
    private fun open(c: Context, peer: String = "") {
        c.startActivity(Intent(c, MainActivity::class.java)
            .putExtra("showDeviceSync", true).putExtra("sync.page", "Sync").putExtra("sync.peer", peer))
    }

    fun show(host: FragmentActivity, kind: String) {
        // The profile that is active when the sheet opens is kept in start, and later taps and the
        // background work re-check it, so a profile switch or lost authorization stops the setup.
        val start = GalleryProfiles.active(host)
        if (!ProfileSecurity.authorized(host, start.id)) return
        DeviceSync.init(host)
        if (!DeviceSync.accessAllowed) {
            // Without sync access the purchase sheet is shown instead and no sync sheet is built.
            ProSheet().show(host.supportFragmentManager, "obvoto-pro"); return
        }
        val d = BottomSheetDialog(host); val g = GroupedMenuUi(host)
        // Favorites and pinned share one flow; selected starts with every BookmarkSyncChoice, so
        // both boxes begin checked.
        val bookmark = kind in setOf("favorites", "pinned")
        val selected = mutableStateOf(if (bookmark) BookmarkSyncChoice.entries.toSet() else emptySet())
        val status = mutableStateOf<String?>(null); val working = mutableStateOf(false)
        g.header(if (bookmark) "Sync Favorites & Pinned" else "Sync ${ToolSyncData.label(kind)}") { d.dismiss() }
        val explanation =
            if (bookmark) "Choose what to sync, then a paired device. Favorites includes files and collections. " +
                "Pinned includes individual files and entire pinned albums or folders. Unfavoriting or unpinning does not delete files. New pairs require acceptance."
            else "Two-way sync for this profile, including attachments and recordings. Choose a paired device. The other phone must accept into its own profile."
        // Only peers with a pairedHost that are not waiting to unpair are offered, each labelled
        // with its name or "Device".
        val peers = SyncPeers.views(DeviceSync.config(host)).filter {
            it.has("pairedHost") && !it.getJSONObject("peer").optBoolean("unpairPending")
        }.map {
            val p = it.getJSONObject("peer")
            ToolSyncTarget(
                p.getString("id"),
                "${p.optString("name", "Device")} · ${if (bookmark) "Sync selected" else "Set up or manage sync"}"
            )
        }
        g.addSharedContent {
            ToolSyncSetupContent(
                explanation = explanation, targets = peers, status = status.value, busy = working.value,
                bookmarkSelection = if (bookmark) selected.value else null,
                onBookmarkChange = { choice, checked -> selected.value = if (checked) selected.value + choice else selected.value - choice },
                onTarget = { id ->
                    if (working.value || GalleryProfiles.active(host).id != start.id || !ProfileSecurity.authorized(host, start.id)) return@ToolSyncSetupContent
                    val kinds = if (bookmark) selected.value.map { it.tool } else listOf(kind)
                    if (kinds.isEmpty()) { host.showMessage("Select Favorites or Pinned to sync"); return@ToolSyncSetupContent }
                    working.value = true; status.value = host.getString(R.string.tool_sync_preparing)
                    host.lifecycleScope.launch {
                        // The tap handler ignores taps while working is true, and also when the
                        // profile has changed or is no longer authorized; an empty bookmark
                        // selection only shows a hint.
                        try {
                            // Collects ids of existing bookmark folders whose offer is accepted,
                            // so they can be pushed after the loop.
                            val replyIds = mutableListOf<String>()
                            for (k in kinds) {
                                val root = ToolSyncData.root(host, start.id, k); val peer = DeviceSync.store.readPeer(id)
                                // Comparing canonical files matches a folder whose stored path is
                                // written differently but points at the same directory as this
                                // tool's root.
                                val existing = SyncFolders.list(peer).firstOrNull { it.tool == k && File(it.path).canonicalFile == root.canonicalFile }
                                if (existing != null) {
                                    // In single-tool mode an existing folder means setup is done,
                                    // so the sheet closes and the sync page opens for that peer.
                                    if (!bookmark) { d.dismiss(); open(host, id); return@launch }
                                    // Only folders bound to a remote id whose offer is accepted are pushed.
                                    if (existing.remoteId.isBlank()) continue
                                    // A folder with no offer entry counts as accepted; any other
                                    // status leaves it out of the push.
                                    val offer = peer.optJSONObject("folderOffers")?.optJSONObject(existing.id)
                                        ?.optString("status") ?: "accepted"
                                    if (offer == "accepted") replyIds += existing.id
                                    continue
                                }
                                // localCloud may return null; only an explicit false stops here
                                // with an error that ends up in the catch.
                                if (SyncPeers.localCloud(peer) != false) {
                                    // Reconcile runs on the IO dispatcher before the folder is
                                    // saved.
                                    withContext(Dispatchers.IO) { ToolSyncData.reconcile(host.applicationContext, root.path) }
                                    // Checked again because the profile can change while the
                                    // coroutine is suspended on IO; the error is reported like any
                                    // other failure.
                                    if (GalleryProfiles.active(host).id != start.id || !ProfileSecurity.authorized(host, start.id)) error("Check failed.")
                                    // The draft is built from a fresh read of the peer and forced
                                    // to two-way, enabled, and tagged with the tool kind and
                                    // label.
                                    DeviceSync.saveNewFolder(
                                        host, id, SyncFolderDrafts.create(DeviceSync.store.readPeer(id), root.path)
                                            .copy(mode = "TWO_WAY", displayName = ToolSyncData.label(k), enabled = true, tool = k)
                                    )
                                } else error("Set up ${ToolSyncData.label(k)} from the Cloud device, then accept it here.")
                            }
                            // Sync is started and pairing refreshed once, after every selected
                            // kind has been handled.
                            DeviceSync.start(host); SyncPairing.refresh(host, true)
                            // The push callback shows its detail text only when it is not null.
                            if (replyIds.isNotEmpty()) SyncPush.request(host, id, replyIds) {
                                it?.let { detail -> host.showMessage(detail) }
                            }
                            d.dismiss(); open(host, id)
                        } catch (e: Throwable) {
                            // Cancellation is rethrown so the coroutine ends normally; any other
                            // error shows its message, or a default, in the sheet status and as a
                            // message.
                            if (e is CancellationException) throw e
                            (e.message ?: "Could not set up tool sync").also {
                                status.value = it
                                host.showMessage(it)
                            }
                        }
                        // Not reached after the early return for an existing folder or on
                        // cancellation; otherwise it re-enables taps after both success and
                        // failure.
                        working.value = false
                    }
                },
                onPairDevice = { d.dismiss(); open(host) },
            )
        }
        g.showExpanded(d)
    }

    /**
     * The ComposeView fills the column's width and wraps its content's height, and its composition
     * is disposed when it is detached from the window, for example when the sheet closes.
     */
    private fun GroupedMenuUi.addSharedContent(content: @Composable () -> Unit) {
        column.addView(
            ComposeView(context).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent { SharedAndroidTheme(column, content) }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
    }

    /**
     * Builds, shows and returns the consent sheet; require throws before anything is built if the
     * request names a tool outside ToolSyncData.kinds.
     */
    fun acceptSheet(c: Context, device: String, request: JSONObject): BottomSheetDialog {
        val kind = request.getString("tool")
        require(kind in ToolSyncData.kinds)
        val d = BottomSheetDialog(c); val g = GroupedMenuUi(c)
        g.header("Sync ${ToolSyncData.label(kind)}") { d.dismiss() }
        val explanation = c.getString(
            R.string.tool_sync_accept_explanation, device, ToolSyncData.label(kind),
            if (kind == "todo") c.getString(R.string.tool_sync_reminders_explanation) else ""
        )
        g.addSharedContent {
            ToolSyncConsentContent(
                explanation = explanation,
                onAccept = {
                    runCatching {
                        // Accept passes the request id, the pairing id and the consent version
                        // taken from the request; a failure keeps the sheet open and shows the
                        // error so the user can retry.
                        SyncFolderRequests.accept(
                            c,
                            request.getString("id"),
                            "",
                            peerId = request.getString("pair"),
                            expectedMode = SyncFolderRequests.consentVersion(request)
                        )
                    }.onSuccess {
                        d.dismiss()
                    }.onFailure { e ->
                        c.showMessage(e.message ?: "Could not accept")
                    }
                },
                onDecline = {
                    runCatching {
                        // Decline uses the same id, pair and consent version, and is handled like
                        // accept: dismiss on success, message on failure.
                        SyncFolderRequests.decline(
                            c,
                            request.getString("id"),
                            request.getString("pair"),
                            SyncFolderRequests.consentVersion(request)
                        )
                    }.onSuccess {
                        d.dismiss()
                    }.onFailure { e ->
                        c.showMessage(e.message ?: "Could not decline")
                    }
                },
                onLater = { d.dismiss() },
            )
        }
        // The dialog is returned after it is shown, so the caller can keep it or dismiss it.
        g.showExpanded(d)
        return d
    }
}
