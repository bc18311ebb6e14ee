/*
 * Builds the Sync screen, shown either as a navigation destination or as a dialog. A single page
 * field drives render, which clears the GroupedMenuUi column and rebuilds the current page from
 * DeviceSync.config. It adds one ComposeView per section. The Compose host embeds that view column
 * through AndroidView, draws the History and About pages directly, and draws the current dialog
 * state on top. Pairing, presence and sync-run observers, along with onResume, keep the page
 * current. The single folder picker serves three flows, told apart by choosingFor, relocating and
 * pickingFor, which folderPicked checks in that order. Folder edits live in editing between
 * redraws until the editor saves them through DeviceSync.
 */
package app.iso.gk.ui.offcanvas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.billing.ProAccounts
import app.iso.gk.billing.ProSheet
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncCategories
import app.iso.gk.sync.SyncControlEdits
import app.iso.gk.sync.SyncDeviceNames
import app.iso.gk.sync.SyncDeviceRoles
import app.iso.gk.sync.SyncEncryptionIdentity
import app.iso.gk.sync.SyncFileTrace
import app.iso.gk.sync.SyncFolderCloud
import app.iso.gk.sync.SyncFolderEdits
import app.iso.gk.sync.SyncFolderRemoval
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncInvitationPreview
import app.iso.gk.sync.SyncLimits
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPairingWindow
import app.iso.gk.sync.SyncPeerControl
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPlan
import app.iso.gk.sync.SyncRoleLabels
import app.iso.gk.sync.SyncReceivingFolder
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.sync.SyncStore
import app.iso.gk.sync.SyncTransport
import app.iso.gk.sync.compactSyncDetail
import app.iso.gk.ui.InlineFolderReorder
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.SyncFileRow
import app.iso.gk.utils.QrCodeUtils
import app.iso.gk.utils.StorageTreePath
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncAboutContent
import app.obvoto.shared.screens.SyncConnectedDeviceRow
import app.obvoto.shared.screens.SyncConnectionVerification
import app.obvoto.shared.screens.SyncContentCategoryStrip
import app.obvoto.shared.screens.SyncDeviceRenameDialog
import app.obvoto.shared.screens.SyncFolderConnectionField
import app.obvoto.shared.screens.SyncFolderDeviceHeader
import app.obvoto.shared.screens.SyncFolderEditorActions
import app.obvoto.shared.screens.SyncFolderEditorLayout
import app.obvoto.shared.screens.SyncFolderEditorPolicy
import app.obvoto.shared.screens.SyncFolderEditorTrust
import app.obvoto.shared.screens.SyncFolderEndpointRow
import app.obvoto.shared.screens.SyncFolderEndpointsForm
import app.obvoto.shared.screens.SyncFolderPairActions
import app.obvoto.shared.screens.SyncFolderPairNotes
import app.obvoto.shared.screens.SyncFolderProgressSample
import app.obvoto.shared.screens.SyncFolderRoleIcon
import app.obvoto.shared.screens.SyncFolderRemovalConfirmation
import app.obvoto.shared.screens.SyncFolderSavedDialog
import app.obvoto.shared.screens.SyncFolderScheduleForm
import app.obvoto.shared.screens.SyncFolderSetupRun
import app.obvoto.shared.screens.SyncFolderTrustConfirmation
import app.obvoto.shared.screens.SyncFoldersEmptyState
import app.obvoto.shared.screens.SyncHistoryList
import app.obvoto.shared.screens.SyncHistoryReceiptCard
import app.obvoto.shared.screens.SyncHistoryRun
import app.obvoto.shared.screens.SyncInlinePairActions
import app.obvoto.shared.screens.SyncInvitationConnectDialog
import app.obvoto.shared.screens.SyncManualInstantDialog
import app.obvoto.shared.screens.SyncManualInvitation
import app.obvoto.shared.screens.SyncNfcPairingActions
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPageFrame
import app.obvoto.shared.screens.SyncPairApproval
import app.obvoto.shared.screens.SyncPairApprovalDialog
import app.obvoto.shared.screens.SyncPairCommand
import app.obvoto.shared.screens.SyncPairControls
import app.obvoto.shared.screens.SyncPairedDeviceCard
import app.obvoto.shared.screens.SyncPairedDevicesHeading
import app.obvoto.shared.screens.SyncPairedFolderCard
import app.obvoto.shared.screens.SyncPeerPreference
import app.obvoto.shared.screens.SyncPeerPreferenceCard
import app.obvoto.shared.screens.SyncPendingFolderRequestCard
import app.obvoto.shared.screens.SyncPairingActionRow
import app.obvoto.shared.screens.SyncPairingCodeSection
import app.obvoto.shared.screens.SyncPairingConfirmationCode
import app.obvoto.shared.screens.SyncPairingConnectionProgress
import app.obvoto.shared.screens.SyncPairingMethod
import app.obvoto.shared.screens.SyncPairingPanel
import app.obvoto.shared.screens.SyncPairingQrSection
import app.obvoto.shared.screens.SyncPeerSwitch
import app.obvoto.shared.screens.SyncPullToRefresh
import app.obvoto.shared.screens.SyncQrInvitation
import app.obvoto.shared.screens.SyncReceivingFolderForm
import app.obvoto.shared.screens.SyncRunTarget
import app.obvoto.shared.screens.SyncSavedPairingRemovalConfirmation
import app.obvoto.shared.screens.SyncTransferProgress
import app.obvoto.shared.screens.SyncScrollingPage
import app.obvoto.shared.screens.awaitSyncFolderSetupIdle
import app.obvoto.shared.screens.syncDevicesPageSections
import app.obvoto.shared.screens.syncFolderDeviceExpanded
import app.obvoto.shared.screens.syncFolderDeviceSections
import app.obvoto.shared.screens.syncFolderEndpointDescription
import app.obvoto.shared.screens.syncFolderHasAcceptedDestination
import app.obvoto.shared.screens.syncFolderHasPendingEdit
import app.obvoto.shared.screens.syncFolderPairNotes
import app.obvoto.shared.screens.syncFolderProgressState
import app.obvoto.shared.screens.syncFolderResendCommand
import app.obvoto.shared.screens.syncFoldersPageSections
import app.obvoto.shared.screens.syncHistoryRows
import app.obvoto.shared.screens.syncPairedDeviceSummary
import app.obvoto.shared.screens.syncPeerConnectionFeedback
import app.obvoto.shared.screens.syncRunCommand
import app.obvoto.shared.screens.syncTabSwipe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Sync screen (nav destination deviceSyncFragment, or a dialog from [open]): paired devices and
 * their connection, folder pairs, history, settings, and pairing a new device by invitation code,
 * QR code (camera or a gallery image) or NFC. Arguments: "page" (a [SyncPage] route), "pairing"
 * (open the pairing panel), "peerId" (the device whose folder pairs are shown), and "folderRequest", "folderName",
 * "incomingMode" (an incoming folder request to accept into a folder chosen in the picker).
 */
class DeviceSyncFragment : DialogFragment() {
    companion object {
        /**
         * This is the body text of the About page, drawn in the Compose branch of onCreateView.
         */
        private const val ABOUT = "Keeps folders, notes, to-dos, favourites and pins in step between paired devices, directly or over the internet."

        fun open(manager: FragmentManager) {
            // Returning early when state is saved avoids the exception a fragment transaction
            // raises after onSaveInstanceState. The tag check prevents a second copy when one is
            // already showing.
            if (manager.isStateSaved || manager.findFragmentByTag("device-sync") != null) return
            DeviceSyncFragment().show(manager, "device-sync")
        }
    }

    /** One paired device; [connected] is drawn by [DeviceRowIcon]. */
    class DeviceConnectionRow(val peer: String, val name: String) {
        /**
         * This is writable only inside the module. It is set from the online map at creation, by
         * the presence observer and by refreshConnection.
         */
        internal val state = mutableStateOf(false)
        /**
         * Cards read this read-only view, so recomposition follows presence changes without a full
         * render.
         */
        val connected: State<Boolean> get() = state
    }

    /**
     * This is non-null only between onCreateView and onDestroyView. render and onResume return
     * early while it is null.
     */
    internal var menu: GroupedMenuUi? = null
    internal var folderReorder: InlineFolderReorder? = null
    /**
     * This is raised together with pairingOpen, in onCreate from the "pairing" argument and in
     * addDevice. The same fragment is handed to PairingPanelLayoutListener when the panel is
     * added.
     */
    internal var revealPairingOnLayout = false
    /** The invitation shown in the pairing panel (its code and "key"), or null. */
    internal var shownPairing: JSONObject? = null
    /**
     * render reads this field. Changing the page means setting it and calling render, as
     * selectSyncPage does.
     */
    private var page = SyncPage.FOLDERS
    /**
     * This is the Compose copy of page, written only by render. It picks the frame's tab and the
     * Compose branch shown.
     */
    private val shownPage = mutableStateOf(SyncPage.FOLDERS)
    /**
     * This decides whether the Devices page adds the pairing panel. connectInvitation clears it
     * once an invitation is imported.
     */
    private var pairingOpen = false
    /**
     * This is created on the first pairing-panel render and reused by later renders. onDestroyView
     * closes and clears it.
     */
    private var nfc: SyncNfcPairing? = null
    private val nfcStatus = mutableStateOf("Hold the two phones back to back.")
    /**
     * The selected pairing tab is Compose state, so switching tabs recomposes the panel without a
     * render.
     */
    private val pairingMethod = mutableStateOf(SyncPairingMethod.CODE)
    /**
     * This is true while createInvitation runs. It marks the panel busy and disables the QR
     * button.
     */
    private val creating = mutableStateOf(false)
    /**
     * renderDevices clears and refills this on each Devices render. The presence observer updates
     * each row's state in place.
     */
    private val rows = mutableListOf<DeviceConnectionRow>()
    /** The dialog shown over the page, or null. */
    private val dialog = mutableStateOf<(@Composable () -> Unit)?>(null)
    /**
     * When the History page is rendered, this is filled with up to 50 recent traces, loaded
     * asynchronously.
     */
    private val history = mutableStateOf<List<SyncFileTrace>>(emptyList())
    /** The sync run in progress, drawn on its folder's card. */
    private val runState = mutableStateOf(SyncActivity.current)
    /** The folder pair open in the editor (its device and draft), and whether it is a new one. */
    private var editing: Pair<String, SyncFolders.Folder>? = null
    /**
     * The editor's save uses this to choose between saveNewFolder and configureFolder. A
     * successful save resets it.
     */
    private var creatingFolder = false
    /** The device a folder is being chosen for. */
    private var pickingFor: String? = null
    /** The run the page was last drawn with. */
    private var runShown: SyncRunTarget? = null
    /** The incoming folder request a folder is being chosen for: its id, name, consent version and device. */
    private var choosingFor: List<String>? = null
    /** The received folder pair whose receiving folder is being chosen (its device and id). */
    private var relocating: Pair<String, String>? = null
    /** The devices whose folder pairs are shown; null shows every device's. */
    private var expandedDevices: MutableSet<String>? = null

    /**
     * Every folder choice arrives at folderPicked, which decides from the pending fields what the
     * folder is for.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree(), ::folderPicked)

    internal val galleryQrPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // The application context is taken before the coroutine starts, so decoding on the IO
        // thread does not hold the fragment.
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Decoding runs on Dispatchers.IO. The result, which may be null, goes to
            // processGalleryQr back on the main thread.
            processGalleryQr(withContext(Dispatchers.IO) { QrCodeUtils.decodeQrFromUri(context, uri) })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the "page" argument is missing, or SyncPage.fromRoute returns null for it, the screen
        // opens on Folders.
        page = arguments?.getString("page")?.let(SyncPage::fromRoute) ?: SyncPage.FOLDERS
        pairingOpen = arguments?.getBoolean("pairing") == true
        revealPairingOnLayout = pairingOpen
        // An invitation received by an NFC tap is reviewed as a scanned one.
        if (savedInstanceState == null) arguments?.getString("nfcCode")?.let(::reviewScannedInvitation)
        // When a peerId is given, only that device's folder pairs start expanded. Without it the
        // field stays null, which renderFolders treats as every device expanded.
        expandedDevices = arguments?.getString("peerId")?.let { mutableSetOf(it) }
        // The request sheet's "Choose folder": the folder picker opens for that request.
        val request = arguments?.getString("folderRequest")
        // folderPicked reads these four strings by position, so their order matters; missing
        // arguments become empty strings. As with the NFC code above, this runs only on first
        // creation, so the picker does not reopen after recreation.
        if (request != null && savedInstanceState == null) chooseRequestFolder(listOf(request, arguments?.getString("folderName").orEmpty(),
            arguments?.getString("incomingMode").orEmpty(), arguments?.getString("peerId").orEmpty()))
    }

    /** Opens the folder picker for an incoming request ([choosingFor]); the chosen folder accepts it. */
    private fun chooseRequestFolder(request: List<String>) {
        // This must be set before launching, because folderPicked checks choosingFor ahead of the
        // other picker flows.
        choosingFor = request
        // A null input gives OpenDocumentTree no starting location.
        folderPicker.launch(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The menu is created and filled by render before the ComposeView exists, so the view
        // column already holds the current page when it is embedded.
        val menu = GroupedMenuUi(requireContext())
        this.menu = menu
        render()
        return ComposeView(requireContext()).apply {
            setContent {
                SharedAndroidTheme(menu.column) {
                    // The frame gets shownPage rather than page, so its tab header changes only
                    // when render publishes a new page.
                    SyncPageFrame(shownPage.value, MaterialTheme.typography.headlineSmall.copy(color = LocalContentColor.current), FullPageSelector(this@DeviceSyncFragment), back = {
                        IconButton(SyncFullPageClose(this@DeviceSyncFragment)) { Icon(painterResource(R.drawable.ic_go_back), "Close") }
                    }) { frame, _ ->
                        // Swiping moves between the tabs; pulling down refreshes the Devices and Folders pages.
                        SyncPullToRefresh(shownPage.value, frame.syncTabSwipe(shownPage.value, ::selectSyncPage), { refreshSyncPanel(menu) }) { modifier ->
                        when (shownPage.value) {
                            // History and About are drawn in Compose. Every other page reuses the
                            // single menu.scroll view. Its factory first detaches the view from
                            // any previous parent, because an Android View can have only one
                            // parent and the AndroidView may be recreated when the page changes.
                            SyncPage.HISTORY -> HistoryPage(modifier)
                            SyncPage.ABOUT -> SyncScrollingPage(modifier, PaddingValues(16.dp)) {
                                SyncAboutContent(ABOUT, MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current))
                            }
                            else -> AndroidView({ menu.scroll.also { (it.parent as? ViewGroup)?.removeView(it) } }, modifier)
                        }
                        }
                    }
                    // The dialog is invoked after the frame, so it draws above the page.
                    dialog.value?.invoke()
                }
            }
        }
    }

    /** File receipts, then the runs each device recorded, newest first. */
    @Composable
    private fun HistoryPage(modifier: Modifier) {
        // Reading history.value here makes this page recompose when render's asynchronous load
        // completes.
        val traces = history.value
        val cfg = DeviceSync.config(requireContext())
        val context = requireContext()
        // Each device view may carry a "history" array. These arrays are flattened into one list,
        // so a device without one contributes nothing.
        val runs = SyncPeers.views(cfg).flatMap { peer -> peer.optJSONArray("history")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty() }
            .sortedWith(HistorySortComparator())
            .map { SyncHistoryRun("${it.optString("status")} · ${it.optString("folder")}", "${it.optString("device")} · ${it.optInt("count")} files · ${it.optString("detail")}") }
        val text = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
        val detail = MaterialTheme.typography.bodySmall.copy(color = LocalContentColor.current)
        // syncHistoryRows gets only the trace count. The trailing lambda receives an index into
        // traces for each receipt row.
        SyncHistoryList(syncHistoryRows(runs, traces.size), modifier, titleStyle = text, detailStyle = detail,
            sectionStyle = detail.copy(color = MaterialTheme.colorScheme.primary), dividerColor = MaterialTheme.colorScheme.outline) { index ->
            val trace = traces[index]
            // The title is the last path segment; "/storage/DCIM/a.jpg" gives "a.jpg". The same
            // trace is bound to two SyncFileRows, once with true and once with false.
            SyncHistoryReceiptCard(trace.destinationPath.substringAfterLast('/'), text, MaterialTheme.colorScheme.surfaceVariant,
                { AndroidView({ SyncFileRow(this) }, update = { it.bind(trace, true, showDevice = true) }) },
                { AndroidView({ SyncFileRow(this) }, update = { it.bind(trace, false, showDevice = true) }) },
                { BasicText("${trace.operation} · ${trace.status} · ${DateUtils.formatDateTime(context, trace.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)}", style = detail) })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pairing results, a join's progress, presence and a run starting or stopping show as they come.
        SyncPairing.revision.observe(viewLifecycleOwner) { render() }
        SyncPairing.joining.observe(viewLifecycleOwner) { render() }
        // Presence only updates the existing rows' Compose state without a render. A device
        // missing from the map shows as offline.
        SyncPairing.online.observe(viewLifecycleOwner) { online -> rows.forEach { it.state.value = online[it.peer] == true } }
        SyncActivity.state.observe(viewLifecycleOwner) { state ->
            runState.value = state
            // SyncRunTarget.active gives the run's target from the activity state, and the page is
            // rebuilt only when that target changes. Progress ticks for the same run reach the
            // folder card through runState alone.
            val target = SyncRunTarget.active(state.active, state.peerId, state.folderId)
            if (target != runShown) { runShown = target; render() }
        }
    }

    override fun onResume() {
        super.onResume()
        val menu = menu ?: return
        // Each time the screen resumes, it refreshes once within the view's lifecycle.
        viewLifecycleOwner.lifecycleScope.launch { refreshSyncPanel(menu) }
    }

    override fun onDestroyView() {
        // NFC is closed with the view that posts its callbacks. Clearing menu makes any later
        // render a no-op.
        nfc?.close()
        nfc = null
        menu = null
        super.onDestroyView()
    }

    /** True while the Devices page is the one shown. */
    fun isDevicesPageVisible() = isResumed && menu != null && page == SyncPage.DEVICES

    /** Shows the folder pairs page. */
    fun showPairs() = selectSyncPage(SyncPage.FOLDERS)

    fun selectSyncPage(target: SyncPage) {
        page = target
        // Every page change goes through a full rebuild, and render publishes the new page to
        // shownPage.
        render()
    }

    /**
     * Closing the editor only changes the page; editing keeps the last draft until another folder
     * is opened.
     */
    fun closeFolderEditor() = selectSyncPage(SyncPage.FOLDERS)

    fun close() {
        // A dialog is dismissed, while a navigation destination pops its own back-stack entry.
        if (showsDialog) dismiss() else NavHostFragment.findNavController(this).popBackStack()
    }

    /** Redraws the page shown from the stored sync configuration. */
    internal fun render() {
        val menu = menu ?: return
        val context = menu.context
        shownPage.value = page
        // Every render rebuilds from scratch. Removing the old views also disposes their
        // ComposeViews under the strategy set in compose.
        menu.column.removeAllViews()
        // When sync is not allowed, the upgrade card is always placed first, above any page
        // content.
        if (!DeviceSync.accessAllowed) menu.proCard(::showProAllowance)
        val cfg = DeviceSync.config(context)
        val ids = SyncPeers.ids(cfg)
        // Only the device views are guarded: if reading them fails, the page shows no devices. ids
        // is not guarded.
        val peers = runCatching { SyncPeers.views(cfg) }.getOrDefault(emptyList())
        when (page) {
            // zip pairs ids and views by position and stops at the shorter list. When the views
            // fail to load, the list is empty, so every device is dropped.
            SyncPage.DEVICES -> renderDevices(menu, ids.zip(peers))
            SyncPage.FOLDERS -> renderFolders(menu, ids.zip(peers), peers)
            // With no open draft, the editor page stays empty.
            SyncPage.FOLDER_EDITOR -> editing?.let { (peer, folder) -> renderFolderEditor(menu, peer, folder) }
            // The menu column stays empty here, because HistoryPage draws in Compose and
            // recomposes when history is assigned. A failed load shows an empty history.
            SyncPage.HISTORY -> viewLifecycleOwner.lifecycleScope.launch {
                history.value = runCatching { recentHistory(context.applicationContext, 50) }.getOrDefault(emptyList())
            }
            // The callback passed to the settings section returns the screen to the Devices page.
            SyncPage.SETTINGS -> menu.addSyncSettings(onProRequired = ::showProAllowance) { selectSyncPage(SyncPage.DEVICES) }
            SyncPage.ABOUT -> Unit
        }
    }

    /** Adds one shared Compose section to the page. */
    private fun GroupedMenuUi.compose(content: @Composable () -> Unit) {
        column.addView(ComposeView(context).apply {
            // The ComposeView is disposed when detached, so clearing the column on the next render
            // releases each section's composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            // Each section is themed from the same column view.
            setContent { SharedAndroidTheme(column, content) }
        })
    }

    private fun renderDevices(menu: GroupedMenuUi, peers: List<Pair<String, JSONObject>>) {
        val context = menu.context
        // Rows are rebuilt with the page, so the presence observer only updates cards that
        // currently exist.
        rows.clear()
        // This snapshot gives each new row its starting state. Later changes arrive through the
        // observer.
        val online = SyncPairing.online.value.orEmpty()
        // The same limit feeds the section builder and the heading's count.
        val limit = SyncLimits.currentDeviceLimit()
        syncDevicesPageSections(
            peers, limit,
            connections = {
                menu.column.addView(SyncConnectionTabs.create(context, SyncTransport.mode(context).name) { value ->
                    DeviceSync.store.update { it.put("defaultTransport", value) }
                })
            },
            localDevice = {
                val name = SyncDeviceNames.name(context) ?: Build.MODEL
                menu.row("This device", name) {
                    // A null peer makes the rename apply to this device rather than to a paired
                    // one.
                    dialog.value = { SyncDeviceRenameDialog(name, { dialog.value = null }) { renameDeviceAndRender(context.applicationContext, null, it) } }
                }
            },
            heading = {
                menu.compose {
                    val style = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
                    // The heading's add action gets the device views so it can apply the seat
                    // check in addDevice.
                    SyncPairedDevicesHeading(peers.size, limit, style, style.copy(color = MaterialTheme.colorScheme.primary),
                        onUpgrade = ::showProAllowance, onAdd = DevicesAddDeviceSecond(peers.map { it.second }, this))
                }
            },
            pairedDevice = { (id, peer) ->
                val row = DeviceConnectionRow(id, peer.getJSONObject("peer").optString("name").ifBlank { id.take(8) })
                row.state.value = online[id] == true
                rows += row
                menu.compose { PairedDeviceCard(row, peer) }
            },
            pairing = { if (pairingOpen) renderPairing(menu); renderJoining(menu) },
            limitReached = { menu.proCard(::showProAllowance) },
        )
    }

    /** The joining device: its connection attempts, then the code the inviting device asks to confirm. */
    private fun renderJoining(menu: GroupedMenuUi) {
        // Nothing is drawn unless a join is in progress.
        val joining = SyncPairing.joining.value ?: return
        val code = DeviceSync.config(menu.context).optJSONObject("pairRequest")?.optString("code")
        menu.compose {
            val style = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
            // A confirmation code takes precedence over the retry state. With no code and attempt
            // 2 the text reads "Retrying connection automatically…", and on attempt 1 it names the
            // inviting device.
            SyncPairingConnectionProgress(when {
                code != null -> "Show this code to the person who created the invitation. Ask them to compare the codes and tap Accept."
                joining.attempt > 1 -> "Retrying connection automatically…"
                else -> "Contacting ${joining.name}…"
            }, true, style)
            // The code is shown only once the inviting device's request holds one.
            if (code != null) SyncPairingConfirmationCode(code, style)
        }
    }

    /** A paired device: its name, role, connection and switch, rename, removing the pairing, and the key verification code. */
    @Composable
    private fun PairedDeviceCard(row: DeviceConnectionRow, view: JSONObject) {
        val style = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
        val context = requireContext().applicationContext
        val peer = view.getJSONObject("peer")
        // This one value drives both the switch and the "off" flag in the summary.
        val on = SyncPeerControl.enabled(view)
        val roles = SyncDeviceRoles.roles(view, false)
        // If the preferred transport cannot be worked out for this peer, the label falls back to
        // the global transport mode.
        val connection = runCatching { SyncTransport.preferred(context, peer) }.getOrElse { SyncTransport.mode(context) }.label
        // The code is derived from the peer's stored key, this device's identity and the peer's
        // deviceId. If any field is missing or fails to decode, the code becomes null.
        val code = runCatching { SyncEncryptionIdentity.verificationCode(SyncStore.decode(peer.getString("key")), SyncPairing.identity(context), peer.getString("deviceId")) }.getOrNull()
        // The feedback gets the seconds left before the next retry: a retryAt 4,500 ms ahead gives
        // 4, and a time already past gives a negative value. A failure to switch the device on or
        // off appears as a message.
        SyncPairedDeviceCard(
            dividerColor = MaterialTheme.colorScheme.outline,
            identity = {
                val status = SyncPairing.status(row.peer)
                val detail = MaterialTheme.typography.bodySmall.copy(color = LocalContentColor.current)
                SyncConnectedDeviceRow(row.name + SyncRoleLabels.suffix(roles),
                    syncPairedDeviceSummary(connection, SyncFolders.list(view).size, peer.optBoolean("unpairPending"), SyncRoleLabels.managedByPeer(roles), !on),
                    style, detail, row.connected.value, status.checking, row.name, "Refresh", DeviceRowRefresh(this, row), artwork = {},
                    refreshIcon = DeviceSyncFragmentSingletons.syncIcon, statusIcon = { DeviceRowIcon(row)(it) },
                    feedback = syncPeerConnectionFeedback(row.connected.value, status.checking, (status.retryAt - System.currentTimeMillis()) / 1000),
                    trailingActions = {
                        SyncPeerSwitch(row.name, on, true) { value ->
                            DeviceSync.setPeerEnabled(context, row.peer, value) { error -> error?.let { context.showMessage(it) } }
                        }
                    })
            },
            connectionVerification = { SyncConnectionVerification(code, MaterialTheme.typography.labelSmall) },
            commands = {
                SyncInlinePairActions(listOf(
                    SyncPairCommand("Rename", description = "Rename ${row.name}") {
                        // Passing row.peer makes the rename apply to that paired device.
                        dialog.value = { SyncDeviceRenameDialog(row.name, { dialog.value = null }) { renameDeviceAndRender(context, row.peer, it) } }
                    },
                    SyncPairCommand("Remove", description = "Remove pairing with ${row.name}") {
                        dialog.value = {
                            SyncSavedPairingRemovalConfirmation(row.name, {
                                // The dialog closes before unpairing. Whether or not unpairing
                                // succeeds, the page is rebuilt.
                                dialog.value = null
                                runCatching { DeviceSync.unpair(context, row.peer) }.onFailure { context.showMessage(it.message ?: "Could not unpair") }
                                render()
                            }) { dialog.value = null }
                        }
                    },
                ), style.copy(color = MaterialTheme.colorScheme.primary))
            },
        )
    }

    private fun renderFolders(menu: GroupedMenuUi, peers: List<Pair<String, JSONObject>>, views: List<JSONObject>) {
        val context = menu.context
        val activity = SyncActivity.current
        // The active run target is worked out once per render. The observer rebuilds the page
        // whenever it changes.
        val active = SyncRunTarget.active(activity.active, activity.peerId, activity.folderId)
        syncFoldersPageSections(
            peers,
            pendingRequests = {
                views.forEach { cfg ->
                    val device = cfg.getJSONObject("peer").optString("name", "Paired device")
                    // Each pending request gets its own card, grouped under the device that sent
                    // it.
                    SyncFolderRequests.pending(cfg).forEach { request -> menu.compose { FolderRequestCard(device, request) } }
                }
            },
            empty = {
                menu.compose {
                    SyncFoldersEmptyState("No folder pairs yet. Pair a device, then choose folders to keep in sync.",
                        MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current), DevicesAddDeviceFirst(views, this))
                }
            },
        ) { (id, peer) ->
            val name = peer.getJSONObject("peer").optString("name").ifBlank { id.take(8) }
            val folders = SyncFolders.list(peer)
            // When no devices have been toggled, the device's own id is passed as the expanded
            // set.
            val expanded = syncFolderDeviceExpanded(id, expandedDevices ?: setOf(id), activity.peerId, activity.active)
            menu.column.addView(FoldersHeadingLayout(context).apply {
                // Both the heading row and its Compose toggle call toggleDevice.
                setOnClickListener { toggleDevice(id) }
                addView(ComposeView(context).apply { setContent { SharedAndroidTheme(menu.column) {
                    SyncFolderDeviceHeader(expanded, DeviceSyncFragmentSingletons.syncIcon, {
                        BasicText(name, style = MaterialTheme.typography.headlineSmall.copy(color = LocalContentColor.current))
                    }, onToggle = { toggleDevice(id) })
                } } })
            })
            // Only expanded devices get their preferences, folder cards and the trailing row of
            // run and add actions.
            if (expanded) syncFolderDeviceSections(folders, preferences = { menu.compose { PeerPreferences(id, name, peer) } }, empty = {},
                folderCard = { folder -> menu.compose { PairedFolderCard(id, name, folder, active, peer) } }) {
            menu.compose {
                val style = MaterialTheme.typography.labelLarge.copy(color = MaterialTheme.colorScheme.primary)
                // The run command is enabled only when the device has folder pairs, and it runs
                // all of them together.
                SyncInlinePairActions(listOf(
                    syncRunCommand(SyncRunTarget(id), name, folders.isNotEmpty(), active) { runFolders(id, folders.map { it.id }) },
                    SyncPairCommand("Add folder", description = "Add a folder pair with $name") { pickingFor = id; folderPicker.launch(null) },
                ), style)
            }
            }
        }
        // The shared schedule control is added only when at least one device is paired.
        if (peers.isNotEmpty()) SyncScheduleControls.add(menu, read = { SyncSchedule.hours(context) }) { changeHours(context, it) }
    }

    /** Shows or hides a device's folder pairs. */
    private fun toggleDevice(peer: String) {
        // The first toggle starts from every paired id, matching the "all expanded" meaning of
        // null. For example, with devices A and B, tapping A gives {B}, and tapping A again gives
        // {A, B}.
        val shown = expandedDevices ?: SyncPeers.ids(DeviceSync.config(requireContext())).toMutableSet()
        if (!shown.remove(peer)) shown += peer
        expandedDevices = shown
        render()
    }

    /** An incoming folder request; Review opens its sheet, whose "Choose folder" opens the folder picker. */
    @Composable
    private fun FolderRequestCard(device: String, request: JSONObject) {
        // The edit flag distinguishes a changed request from a new one.
        SyncPendingFolderRequestCard(device, request.optString("name"), request.optString("mode"), SyncFolderRequests.isEdit(request), {
            // Choosing a name in the request sheet opens the folder picker with the request id,
            // that name, the consent version and the pair id. Any dismissal of the sheet rebuilds
            // the page.
            SyncFolderRequestDialog.show(requireContext(), device, request) { name ->
                chooseRequestFolder(listOf(request.getString("id"), name, SyncFolderRequests.consentVersion(request), request.getString("pair")))
            }.setOnDismissListener { render() }
        }) { Icon(painterResource(R.drawable.ic_move), null) }
    }

    /** A device's own settings: sync with it, sync when the app opens, and what syncs with it. */
    @Composable
    private fun PeerPreferences(peer: String, peerName: String, cfg: JSONObject) {
        val context = requireContext().applicationContext
        val style = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
        // Every preference change ends in a full render, after showing any error message.
        val done: (String?) -> Unit = { error -> error?.let { context.showMessage(it) }; render() }
        SyncPeerPreferenceCard(SyncPeerPreference.ENABLED, peerName, SyncPeerControl.enabled(cfg), style,
            { DeviceSync.setPeerEnabled(context, peer, it, done) }, icon = DeviceSyncFragmentSingletons.syncIcon)
        SyncPeerPreferenceCard(SyncPeerPreference.WHEN_APP_OPENS, peerName, SyncSchedule.whenAppOpens(cfg), style,
            { SyncSchedule.setPeerWhenAppOpens(context, peer, it, done) }, icon = DeviceSyncFragmentSingletons.syncIcon)
        // This turns the category JSONObject into a key-to-boolean map. getBoolean throws if a
        // value is not a boolean.
        val flags = SyncCategories.flags(cfg).let { f -> f.keys().asSequence().associateWith(f::getBoolean) }
        // A category change is submitted as a per-peer store update, and the result reports
        // through done like the other preferences.
        SyncContentCategoryStrip(flags, false, MaterialTheme.typography.labelMedium, { key, on ->
            SyncControlEdits.submit(context, done) { DeviceSync.store.updatePeer(peer) { SyncCategories.set(it, key, on) } }
        }, icon = DeviceSyncFragmentSingletons.categoryIcon)
    }

    @Composable
    private fun PairedFolderCard(peer: String, peerName: String, folder: SyncFolders.Folder, active: SyncRunTarget?, cfg: JSONObject) {
        val style = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
        val context = requireContext().applicationContext
        // If the stored mode matches no SyncPlan.Mode name, the raw string is shown.
        val mode = SyncPlan.Mode.entries.firstOrNull { it.name == folder.mode }?.label ?: folder.mode
        val detail = MaterialTheme.typography.bodySmall.copy(color = LocalContentColor.current)
        val offer = cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
        val request = cfg.optJSONObject("folderRequests")?.optJSONObject(folder.remoteId)
        // A received pair reads the request keyed by its remoteId, while a sent pair reads the
        // offer keyed by its own id. The remote path comes from the request's "sourcePath" or from
        // the matching "remoteFolders" entry, and is empty when neither exists.
        val status = if (folder.received) request?.optString("status") else offer?.optString("status")
        // The other device's path: the source it offered, or the destination it accepted into.
        val remotePath = if (folder.received) request?.optString("sourcePath").orEmpty()
            else cfg.optJSONArray("remoteFolders")?.let { a -> (0 until a.length()).map(a::getJSONObject).firstOrNull { it.optString("id") == folder.remoteId } }?.optString("path").orEmpty()
        // The cloud sheet's callback opens the editor on the draft it returns and marks whether
        // the draft is new. Only received folders get this as their Remove-row action; both
        // endpoint icons always receive it.
        val onCloud = {
            runCatching { SyncFolderCloudSheet.show(requireContext(), peer, folder.id) { draft, isNew ->
                editing = peer to draft
                creatingFolder = isNew
                selectSyncPage(SyncPage.FOLDER_EDITOR)
            } }.onFailure { context.showMessage(it.message ?: "Could not open this folder pair") }
            Unit
        }
        // The local endpoint is marked as cloud for a sent pair, and the remote one for a received
        // pair, so exactly one side shows the cloud icon.
        @Composable
        fun Endpoint(role: String, device: String, path: String, cloud: Boolean) = SyncFolderEndpointRow(device, path, style, detail, DeviceSyncFragmentSingletons.syncIcon,
            roleIcon = { SyncFolderRoleIcon(painterResource(if (cloud) R.drawable.ic_sync_cloud else R.drawable.ic_device_sync), cloud, device, folder.name, style, LocalContentColor.current, onCloud) },
            accessibilityDescription = syncFolderEndpointDescription(role, device, path, cloud))
        // Progress is drawn only for a run on this exact device and folder that is not a quick
        // share.
        SyncPairedFolderCard(
            source = { Endpoint("Source", "This device", folder.path, !folder.received) },
            target = { Endpoint("Destination", peerName, remotePath, folder.received) },
            controls = {
                SyncPairControls(mode, folder.name, folder.enabled, true,
                    syncRunCommand(SyncRunTarget(peer, folder.id), folder.name, folder.enabled, active) { runFolders(peer, listOf(folder.id)) },
                    { on -> runCatching { DeviceSync.setFolderEnabled(context, peer, folder.id, on) }.onFailure { context.showMessage(it.message ?: "Could not change this folder") }; render() },
                    style, style.copy(color = MaterialTheme.colorScheme.primary),
                    resend = syncFolderResendCommand(folder.received, status) {
                        // A resend failure is shown, and the page is rebuilt either way.
                        runCatching { SyncFolderRequests.resend(context, peer, folder.id) }.onFailure { context.showMessage(it.message ?: "Could not resend the request") }
                        render()
                    }, icon = DeviceSyncFragmentSingletons.syncIcon)
            },
            notes = {
                val incomingEdit = request != null && syncFolderHasPendingEdit(folder.id, folder.remoteId, request.optString("id"),
                    request.optString("destination"), request.optString("status"))
                SyncFolderPairNotes(syncFolderPairNotes(status, folder.received,
                    syncFolderHasAcceptedDestination(folder.remoteId, offer?.optString("acceptanceNoticeVersion").orEmpty()),
                    incomingEdit, peerName, SyncFolderCloud.pending(cfg, folder.id)), detail)
            },
            progress = {
                val run = runState.value
                if (run.peerId == peer && run.folderId == folder.id && !run.quickShare) SyncTransferProgress(
                    syncFolderProgressState(run.active, compactSyncDetail(run.detail, run.folderBatch).orEmpty(),
                        SyncFolderProgressSample(run.completed, run.total, run.bytes, run.totalBytes, incoming = run.incoming), run.complete),
                    detail, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.outline)
            },
            actions = {
                SyncFolderPairActions(style.copy(color = MaterialTheme.colorScheme.primary), onEdit = {
                    editing = peer to folder
                    creatingFolder = false
                    selectSyncPage(SyncPage.FOLDER_EDITOR)
                }, onRemove = {
                    dialog.value = {
                        SyncFolderRemovalConfirmation({
                            // The folder is removed inside configureFolder. The page is rebuilt
                            // whether or not removal succeeds.
                            dialog.value = null
                            runCatching {
                                DeviceSync.configureFolder(context, peer, folder.id) { SyncFolderRemoval.remove(it, folder.id) }
                            }.onFailure { context.showMessage(it.message ?: "Could not remove the folder") }
                            render()
                        }) { dialog.value = null }
                    }
                }, onCloud = onCloud.takeIf { folder.received })
            },
        )
    }

    /** The chosen folder becomes a draft pair with [pickingFor]'s device, opened in the folder editor. */
    private fun folderPicked(tree: Uri?) {
        val context = requireContext().applicationContext
        // An incoming request takes priority over the other flows. choosingFor is cleared before
        // the Uri is checked, so cancelling abandons the request.
        choosingFor?.let { (id, name, consent, peer) ->
            // An incoming request is accepted into the chosen folder.
            choosingFor = null
            // The tree Uri is turned into a storage path from its authority and tree document id.
            // A null Uri or an unresolvable path ends the flow silently.
            val path = tree?.let { StorageTreePath.resolve(context, it.authority, DocumentsContract.getTreeDocumentId(it)) } ?: return
            runCatching { SyncFolderRequests.accept(context, id, path, name, peer, consent) }
                .onFailure { context.showMessage(it.message ?: "Could not accept this folder") }
            // The page is rebuilt even when accepting fails.
            render()
            return
        }
        relocating?.let { (peer, id) ->
            relocating = null
            // Relocation is likewise cleared first, and a cancelled or unresolvable choice leaves
            // the pair where it was.
            tree?.let { relocate(peer, id, StorageTreePath.resolve(context, it.authority, DocumentsContract.getTreeDocumentId(it)) ?: return) }
            return
        }
        // pickingFor is not cleared here, so a later plain pick reuses the same device.
        val peer = pickingFor ?: return
        val path = tree?.let { StorageTreePath.resolve(context, it.authority, DocumentsContract.getTreeDocumentId(it)) } ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // The draft comes back as a Result holding the folder and whether it is new. Success
            // opens the editor on it.
            newFolderDraftOutcome(context, peer, path).onSuccess { (folder, isNew) ->
                editing = peer to folder
                creatingFolder = isNew
                selectSyncPage(SyncPage.FOLDER_EDITOR)
            }.onFailure { context.showMessage(it.message ?: "Could not add this folder") }
        }
    }

    /** Moves a received folder pair to another receiving folder; the editor opens on the moved pair. */
    private fun relocate(peer: String, id: String, path: String) {
        val context = requireContext().applicationContext
        runCatching {
            var moved: SyncFolders.Folder? = null
            // moved is set only inside the configureFolder lambda. If it stays null, the !!
            // failure is caught by runCatching and shown with the fallback message.
            DeviceSync.configureFolder(context, peer, id) { moved = SyncReceivingFolder.relocate(it, id, path) }
            editing = peer to moved!!
        }.onFailure { context.showMessage(it.message ?: "Could not change the receiving folder") }
        // The page is rebuilt after both success and failure.
        render()
    }

    private fun renderFolderEditor(menu: GroupedMenuUi, peer: String, start: SyncFolders.Folder) {
        val context = menu.context.applicationContext
        // SyncPeers.view is not guarded, so a peer that has disappeared fails during the render.
        val peerName = SyncPeers.view(DeviceSync.config(context), peer).getJSONObject("peer").optString("name")
        // creatingFolder is captured at render time, so the save uses the mode the editor was
        // opened in.
        val creating = creatingFolder
        menu.compose {
            // remember keeps the draft across recomposition of this ComposeView. A new render
            // creates a new view seeded from editing, which is why edit writes both.
            var draft by remember { mutableStateOf(start) }
            val folder = draft
            // Each edit is kept as the open draft, so a redraw of the page keeps it.
            fun edit(next: SyncFolders.Folder) { draft = next; editing = peer to next }
            var methodExpanded by remember { mutableStateOf(false) }
            val text = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
            val command = MaterialTheme.typography.labelLarge.copy(color = MaterialTheme.colorScheme.primary)
            val save = {
                viewLifecycleOwner.lifecycleScope.launch {
                    // A sync of this folder pauses for the save (its session captured) and resumes after it.
                    val run = SyncActivity.current
                    // A paused-run record exists only when this folder is currently running. It
                    // captures the active target and the queued runs so they can be resumed.
                    val paused = SyncFolderSetupRun.capture(SyncRunTarget.active(run.active, run.peerId, run.folderId),
                        SyncRunQueue.inFlight().map { SyncRunTarget(it.peerId, it.mappingId) }).takeIf { DeviceSync.folderRunning(peer, folder.id) }
                    runCatching {
                        // The running sync is stopped, and the save waits until the folder is no
                        // longer running, so the edit does not change a pair mid-run.
                        if (paused != null) { DeviceSync.stop(false); awaitSyncFolderSetupIdle { DeviceSync.folderRunning(peer, folder.id) } }
                        if (creating) DeviceSync.saveNewFolder(context, peer, folder)
                        else DeviceSync.configureFolder(context, peer, folder.id) { SyncFolderEdits.save(it, folder) }
                    }.onSuccess {
                        // On success the editor closes before any run resumes.
                        creatingFolder = false
                        FolderEditorClose(this@DeviceSyncFragment)()
                        // The paused session is resumed if there was one. Otherwise the resume
                        // runs only this folder.
                        val resume = ResumeFolderSetupRequest(context, paused ?: SyncFolderSetupRun(peer, listOf(folder.id)), this@DeviceSyncFragment)
                        // A paused run resumes at once. Otherwise the saved dialog offers to start
                        // a run, and dismissing it starts nothing.
                        if (paused != null) resume()
                        else dialog.value = { SyncFolderSavedDialog("${folder.name} is paired with $peerName.", { dialog.value = null }) { dialog.value = null; resume() } }
                    }.onFailure { context.showMessage(it.message ?: "Could not save the folder pair") }
                }
                Unit
            }
            // The receiving-folder form appears only for received pairs with a blank tool. Its
            // picker sets relocating before launching, and its suggestion moves the pair without
            // the picker.
            SyncFolderEditorLayout(
                actions = SyncFolderEditorActions(FolderEditorClose(this), save, {}, null, null, runEnabled = false),
                titleStyle = MaterialTheme.typography.headlineSmall.copy(color = LocalContentColor.current),
                actionStyle = command,
                closeIcon = { Icon(painterResource(R.drawable.ic_close), "Close") },
                optionsIcon = { Icon(painterResource(R.drawable.ic_more), null) },
                endpoints = SyncFolderEndpointsForm(folder.name, true, peerName, peerName, folder.path, "", emptyList(), false,
                    { edit(folder.copy(displayName = it)) }, {}, null,
                    receivingFolder = if (!folder.received || folder.tool.isNotBlank()) null else SyncReceivingFolderForm({ relocating = peer to folder.id; folderPicker.launch(null) },
                        null, SyncReceivingFolder.suggestion(folder)?.path) { SyncReceivingFolder.suggestion(folder)?.let { relocate(peer, folder.id, it.path) } }),
                schedule = SyncFolderScheduleForm(true, folder.scheduleHours, SyncSchedule.hours(context), SyncSchedule.hours(context),
                    "Inherited (${SyncSchedule.label(SyncSchedule.hours(context))})", folder.enabled,
                    { edit(folder.copy(enabled = it)) }, { edit(folder.copy(scheduleHours = it)) }),
                textStyle = text,
                commandStyle = command,
                policy = {
                    SyncFolderEditorPolicy(SyncPlan.Mode.valueOf(folder.mode), null, methodExpanded, folder.options, folder.useDefaults,
                        text, text, MaterialTheme.typography.bodySmall.copy(color = LocalContentColor.current), command,
                        { methodExpanded = !methodExpanded }, { edit(folder.copy(mode = it)); methodExpanded = false },
                        { edit(folder.copy(options = it)) }, { edit(folder.copy(useDefaults = it)) }) { edit(folder.copy(options = SyncOptions())) }
                },
                connection = { SyncFolderConnectionField(folder.connection, SyncTransport.mode(context).name, text, text, { edit(folder.copy(connection = it)) }) },
                creatingFolder = creating,
                trust = if (folder.received) SyncFolderEditorTrust(folder.trustedCloud, text) { trust ->
                    if (!trust) edit(folder.copy(trustedCloud = false))
                    else dialog.value = { SyncFolderTrustConfirmation(peerName, folder.name, { dialog.value = null }) { dialog.value = null; edit(folder.copy(trustedCloud = true)) } }
                } else null,
            )
        }
    }

    /** Sync now: sync starts, then the paired device's folders run. */
    private fun runFolders(peer: String, ids: List<String>) =
        ResumeFolderSetupRequest(requireContext().applicationContext, SyncFolderSetupRun(peer, ids), this)()

    /** Interval steps; turning every automatic trigger off while instant sync is on asks which to keep. */
    private fun changeHours(context: Context, hours: Int) {
        // The new interval is saved before the check, so the dialog never undoes it.
        SyncSchedule.setHours(context, hours)
        val defaults = SyncOptionsJson.read(DeviceSync.settings(context).optJSONObject("syncDefaults"))
        // The dialog appears only when no trigger is left: an interval of 0, sync on app open off,
        // and instant sync on in the defaults. Any one of those conditions failing returns without
        // asking.
        if (hours > 0 || SyncSchedule.whenAppOpens(context) || !defaults.instant) return
        dialog.value = {
            SyncManualInstantDialog({ dialog.value = null }) {
                dialog.value = null
                // Confirming turns instant sync off in the saved defaults, leaving every other
                // default unchanged.
                DeviceSync.configure(context) { SyncFolderEdits.saveDefaults(it, defaults.copy(instant = false)) }
            }
        }
    }

    /** The pairing panel: create or enter an invitation code, QR code, NFC. */
    private fun renderPairing(menu: GroupedMenuUi) {
        val activity = requireActivity()
        // Both NFC callbacks post onto the view, so they act on the main thread and are dropped
        // once the view is gone.
        val pairing = nfc ?: SyncNfcPairing(activity, { status -> view?.post { nfcStatus.value = status } }) { value ->
            view?.post { reviewScannedInvitation(value) }
        }.also { nfc = it }
        // The panel is added as its own ComposeView, separate from compose, so the layout listener
        // can be attached to it.
        val panel = ComposeView(menu.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent { SharedAndroidTheme(menu.column) { PairingPanel(pairing) } }
        }
        menu.column.addView(panel)
        // The listener gets the panel, the fragment and the menu, and runs on each layout of the
        // panel.
        panel.addOnLayoutChangeListener(PairingPanelLayoutListener(panel, this, menu))
    }

    @Composable
    private fun PairingPanel(pairing: SyncNfcPairing) {
        val context = requireContext()
        val text = MaterialTheme.typography.bodyLarge.copy(color = LocalContentColor.current)
        val action = MaterialTheme.typography.labelLarge
        val shown = shownPairing
        val code = shown?.optString("code").orEmpty()
        // If no invite is stored, expires is 0.
        val expires = DeviceSync.config(context).optJSONObject("pairInvite")?.optLong("expires") ?: 0L
        // The remaining time is rounded up to whole minutes: 61,000 ms gives 2 min, 60,000 gives
        // 1, and 0 gives 0.
        val expiry = "Expires in ${(SyncPairingWindow.remaining(expires, System.currentTimeMillis()) + 59_999) / 60_000} min"
        // The code form and the QR form share this block, which shows the invitation and its
        // confirm action only when one exists.
        val invitation: @Composable () -> Unit = {
            if (shown != null) {
                SyncManualInvitation(code, expiry, text,
                    { copy(context, code) }, { share(code) })
                // This action opens confirmPending, which asks before accepting the joining
                // device.
                SyncPairingActionRow(listOf(SyncPairCommand("Confirm the other device", onClick = ::confirmPending)), action, true)
            }
        }
        SyncPairingPanel(
            methods = SyncPairingMethod.available(qr = true, nfc = pairing.supported),
            selected = pairingMethod.value,
            visible = true,
            busy = creating.value,
            onSelect = { pairingMethod.value = it },
            nativeTabs = DeviceSyncFragmentSingletons.sectionTabs,
            heading = { BasicText(it, style = MaterialTheme.typography.headlineSmall.copy(color = LocalContentColor.current)) },
            code = {
                SyncPairingCodeSection("Create invitation", text, action, creating.value, true, { createInvitation(false) }, ::enterCode,
                    filled = true, invitation = invitation)
            },
            qr = {
                SyncPairingQrSection("Show QR code", "QR code from an image", text, action, !creating.value, { createInvitation(true) },
                    { QrScannerSheet.show(childFragmentManager, { reviewScannedInvitation(it) }, { enterCode() }) },
                    { galleryQrPicker.launch("image/*") }, ::enterCode, filled = true) {
                    if (shown != null) {
                        // A null bitmap is passed through when the code cannot be encoded.
                        // Dismissing the QR clears the shown invitation and rebuilds the page.
                        SyncQrInvitation(QrCodeUtils.generateQrBitmap(code)?.asImageBitmap(), expiry, text,
                            { share(code) }, { copy(context, code) }) { shownPairing = null; render() }
                        SyncPairingActionRow(listOf(SyncPairCommand("Confirm the other device", onClick = ::confirmPending)), action, true)
                    }
                }
            },
            nfc = {
                SyncNfcPairingActions(nfcStatus.value, pairing.supported, text, text, pairing::invite, pairing::settings)
            },
        )
    }

    private fun createInvitation(scannerCloud: Boolean) {
        val context = requireContext().applicationContext
        // The busy flag is raised before the coroutine starts, so the panel locks at once.
        creating.value = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The code is made on Dispatchers.IO. The flag decides whether the invitation is
                // made for the QR tab.
                val code = withContext(Dispatchers.IO) { invitationCode(context, scannerCloud) }
                // A JSON result is kept whole. Plain text is wrapped as {"code": text}, so the
                // panel always reads "code".
                shownPairing = runCatching { JSONObject(code) }.getOrNull() ?: JSONObject().put("code", code)
                render()
            } catch (error: CancellationException) {
                // kotlinx.coroutines.CancellationException is this same class on the JVM.
                // Rethrowing it lets cancellation end the coroutine instead of appearing as an
                // error.
                throw error
            } catch (error: Exception) {
                context.showMessage(error.message ?: "Could not create an invitation")
            } finally {
                // The flag is cleared on success, on failure and on cancellation.
                creating.value = false
            }
        }
    }

    /** The joining device's request holds the six-digit code and the key to confirm; both sides compare the code. */
    private fun confirmPending() {
        val context = requireContext().applicationContext
        // A stored "pairPending" request takes priority over the shown invitation. With neither,
        // nothing opens.
        val pending = DeviceSync.config(context).optJSONObject("pairPending") ?: shownPairing ?: return
        dialog.value = {
            SyncPairApprovalDialog(
                name = pending.optString("name"),
                code = pending.optString("code"),
                identities = listOf("Device ID: ${pending.optString("receiverDeviceId")}"),
                approval = SyncPairApproval.current(inviting = true, receiverAccepted = pending.optBoolean("accepted")),
                onDismiss = { dialog.value = null },
                onAccept = {
                    PairingStep({ true }, this, true, context, pending.optString("code"), pending).run()
                    dialog.value = null
                },
            )
        }
    }

    private fun copy(context: Context, code: String) {
        // The code is placed on the clipboard as plain text labelled "Pairing invitation".
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Pairing invitation", code))
    }

    private fun share(code: String) {
        // The code is shared as plain text through the system chooser.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, code), "Share invitation"))
    }

    private fun runPairing(active: JSONObject, inviting: Boolean, code: String) {
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // This runs the same step as confirmPending, but with the role chosen by the
                // caller, inside the view's lifecycle scope.
                PairingStep({ true }, this@DeviceSyncFragment, inviting, context, code, active).run()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure without a message is shown as "Pairing failed".
                context.showMessage(error.message ?: "Pairing failed")
            }
        }
    }

    /** Enter an invitation, checked before connecting; a scanned one goes straight to the confirmation. */
    private fun enterCode(initial: String = "", scanned: SyncInvitationPreview? = null) {
        // The dialog previews what the user enters with SyncPairing.invitationPreview. Connecting
        // goes through an InvitationConnector that knows whether a scan produced the value.
        dialog.value = {
            SyncInvitationConnectDialog(initial, scanned, SyncPairing::invitationPreview, { value, _ ->
                InvitationConnector(this, scanned).connect(value)
            }) { dialog.value = null }
        }
    }

    /** Asks before connecting to the device a scanned invitation names. */
    internal fun reviewScannedInvitation(value: String) {
        // The NFC, scanner and gallery paths can arrive late, and this guard ignores them once the
        // fragment is detached.
        if (!isAdded) return
        // If the preview fails, the dialog opens without one, showing only the raw value.
        enterCode(value, runCatching { SyncPairing.invitationPreview(value) }.getOrNull())
    }

    /** Imports the invitation, which starts pairing with the device it names. */
    internal suspend fun connectInvitation(value: String, scanned: Boolean, confirmOnConnect: Boolean) {
        val context = requireContext().applicationContext
        // The import runs on Dispatchers.IO. confirmOnConnect is passed through to it unchanged.
        withContext(Dispatchers.IO) { DeviceSync.importInvitation(context, value, null, confirmOnConnect) }
        if (scanned) context.showMessage("Connecting…")
        // This closes the pairing panel for the next Devices render.
        pairingOpen = false
        // The import is suspended and may finish after the fragment is gone, so the page is
        // rebuilt only while it is still added.
        if (isAdded) render()
    }

    /** Refreshes the linked-account authorisation that internet pairing needs. */
    internal suspend fun refreshPairingAccess() {
        ProAccounts.refreshNow()
    }

    /** Opens the pairing panel, unless the seats allow no more devices. */
    internal fun addDevice(peers: List<JSONObject>) {
        // Reaching the device limit opens the upgrade sheet instead of the panel. For example,
        // with a limit of 1 and one paired device, 1 >= 1.
        if (peers.size >= SyncLimits.currentDeviceLimit()) {
            showProAllowance()
            return
        }
        // The page switches to Devices, where renderDevices adds the panel because pairingOpen is
        // set.
        page = SyncPage.DEVICES
        pairingOpen = true
        revealPairingOnLayout = true
        render()
    }

    /** Probes one device again and redraws its row. */
    internal fun refreshConnection(row: DeviceConnectionRow) {
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed forced refresh is ignored, and the row then shows whatever the online map
            // already holds.
            runCatching { SyncPairing.refresh(context, true) }
            // The row is updated before the full render, so a card that has already been drawn
            // shows the new presence immediately.
            row.state.value = SyncPairing.online.value?.get(row.peer) == true
            render()
        }
    }

    /**
     * ProSheet.showOnce is given the parent fragment manager.
     */
    internal fun showProAllowance() = ProSheet.showOnce(parentFragmentManager)
}
