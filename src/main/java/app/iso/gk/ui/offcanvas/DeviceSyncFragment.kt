package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.ui.InlineFolderReorder
import app.iso.gk.utils.QrCodeUtils
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncPage
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Sync screen (nav destination deviceSyncFragment, or a dialog from [open]): paired devices and
 * their connection, folder pairs, history, settings, and pairing a new device by invitation code,
 * QR code (camera or a gallery image) or NFC. Arguments: "page" (a [SyncPage] route), "pairing"
 * (open the pairing panel), "peerId".
 */
class DeviceSyncFragment : DialogFragment() {
    companion object {
        fun open(manager: FragmentManager) {
            if (manager.isStateSaved || manager.findFragmentByTag("device-sync") != null) return
            DeviceSyncFragment().show(manager, "device-sync")
        }
    }

    /** One paired device; [connected] is drawn by [DeviceRowIcon]. */
    class DeviceConnectionRow(val peer: String, val name: String) {
        internal val state = mutableStateOf(false)
        val connected: State<Boolean> get() = state
    }

    internal var menu: GroupedMenuUi? = null
    internal var folderReorder: InlineFolderReorder? = null
    internal var revealPairingOnLayout = false
    /** The invitation shown in the pairing panel (its code and "key"), or null. */
    internal var shownPairing: JSONObject? = null
    private var page = SyncPage.FOLDERS
    private var pairingOpen = false
    private var nfc: SyncNfcPairing? = null
    private val rows = mutableListOf<DeviceConnectionRow>()

    internal val galleryQrPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            processGalleryQr(withContext(Dispatchers.IO) { QrCodeUtils.decodeQrFromUri(context, uri) })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = arguments?.getString("page")?.let(SyncPage::fromRoute) ?: SyncPage.FOLDERS
        pairingOpen = arguments?.getBoolean("pairing") == true
        revealPairingOnLayout = pairingOpen
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val menu = GroupedMenuUi(requireContext())
        this.menu = menu
        render()
        return menu.scroll
    }

    override fun onResume() {
        super.onResume()
        val menu = menu ?: return
        viewLifecycleOwner.lifecycleScope.launch { refreshSyncPanel(menu) }
    }

    override fun onDestroyView() {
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
        render()
    }

    fun closeFolderEditor() = selectSyncPage(SyncPage.FOLDERS)

    fun close() {
        // A dialog is dismissed, while a navigation destination pops its own back-stack entry.
        if (showsDialog) dismiss() else NavHostFragment.findNavController(this).popBackStack()
    }

    /** Redraws the page shown from the stored sync configuration. */
    internal fun render() {
        val menu = menu ?: return
        val context = menu.context
        menu.column.removeAllViews()
        menu.header("Sync", SyncFullPageClose(this))
        val tabs = LinearLayout(context)
        SyncPage.tabs.forEach { tab ->
            tabs.addView(MaterialButton(context, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
                text = tab.label
                isSelected = tab == page
                alpha = if (tab == page) 1f else 0.6f
                setOnClickListener { FullPageSelector(this@DeviceSyncFragment)(tab) }
            })
        }
        menu.column.addView(tabs)
        if (!DeviceSync.accessAllowed) menu.proCard { ShowProAllowance.show(parentFragmentManager) }
        val cfg = DeviceSync.config(context)
        val peers = runCatching { SyncPeers.views(cfg) }.getOrDefault(emptyList())
        when (page) {
            SyncPage.DEVICES -> renderDevices(menu, cfg, peers)
            SyncPage.FOLDERS, SyncPage.FOLDER_EDITOR -> {
                menu.section("Folder pairs")
                val folders = peers.flatMap { peer -> SyncFolders.list(peer).map { peer to it } }
                if (folders.isEmpty()) menu.row("No folder pairs yet", "Pair a device, then choose folders to keep in sync") {}
                folders.forEach { (peer, folder) -> menu.row(folder.path, peer.optString("name").ifBlank { folder.mode }) {} }
                if (peers.isEmpty()) menu.navigationButton("Add device", DevicesAddDeviceFirst(peers, this))
            }
            SyncPage.HISTORY -> {
                menu.section("Recent files")
                viewLifecycleOwner.lifecycleScope.launch {
                    val traces = runCatching { recentHistory(context.applicationContext, 50) }.getOrDefault(emptyList())
                    if (this@DeviceSyncFragment.menu !== menu || page != SyncPage.HISTORY) return@launch
                    if (traces.isEmpty()) menu.row("Nothing synced yet") {}
                    traces.forEach { menu.row(it.destinationPath.substringAfterLast('/'), "${it.operation} · ${it.status}") {} }
                }
            }
            SyncPage.SETTINGS -> menu.addSyncSettings(onProRequired = { ShowProAllowance.show(parentFragmentManager) }) { selectSyncPage(SyncPage.DEVICES) }
            SyncPage.ABOUT -> menu.row("Sync", "Keeps folders, notes, to-dos, favourites and pins in step between paired devices, directly or over the internet.") {}
        }
    }

    private fun renderDevices(menu: GroupedMenuUi, cfg: JSONObject, peers: List<JSONObject>) {
        menu.section("Paired devices")
        rows.clear()
        val online = SyncPairing.online.value.orEmpty()
        SyncPeers.ids(cfg).zip(peers).forEach { (id, peer) ->
            val row = DeviceConnectionRow(id, peer.optString("name").ifBlank { id.take(8) })
            row.state.value = online[id] == true
            rows += row
            menu.row(row.name, if (row.connected.value) "Connected" else "Not connected") { DeviceRowRefresh(this, row)() }
        }
        if (peers.isEmpty()) menu.row("No paired devices") {}
        menu.navigationButton("Add device", DevicesAddDeviceSecond(peers, this))
        if (pairingOpen) renderPairing(menu)
    }

    /** The pairing panel: create or enter an invitation code, QR code, NFC. */
    private fun renderPairing(menu: GroupedMenuUi) {
        val context = menu.context
        menu.section("Pair a device")
        val panel = ComposeView(context)
        val shown = shownPairing
        if (shown != null) {
            val code = shown.optString("code")
            menu.row("Invitation code", code) {}
            QrCodeUtils.generateQrBitmap(code)?.let { bitmap ->
                menu.column.addView(android.widget.ImageView(context).apply { setImageBitmap(bitmap); adjustViewBounds = true })
            }
            menu.navigationButton("Confirm the other device") {
                // The joining device's request holds the six-digit code and the key to confirm.
                val pending = DeviceSync.config(context).optJSONObject("pairPending") ?: shown
                runPairing(pending, inviting = true, code = pending.optString("code"))
            }
        }
        menu.navigationButton("Create invitation") {
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val code = withContext(Dispatchers.IO) { invitationCode(context.applicationContext, false) }
                    shownPairing = runCatching { JSONObject(code) }.getOrNull() ?: JSONObject().put("code", code)
                    render()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    context.showMessage(error.message ?: "Could not create an invitation")
                }
            }
        }
        menu.navigationButton("Enter invitation code") { enterCode() }
        menu.navigationButton("Scan QR code") {
            QrScannerSheet.show(childFragmentManager, { reviewScannedInvitation(it) }, { enterCode() })
        }
        menu.navigationButton("QR code from an image") { galleryQrPicker.launch("image/*") }
        menu.navigationButton("NFC") {
            val activity = requireActivity()
            val pairing = nfc ?: SyncNfcPairing(activity, { status -> view?.post { context.showMessage(status) } }) { value ->
                view?.post { reviewScannedInvitation(value) }
            }.also { nfc = it }
            if (pairing.supported) pairing.invite() else context.showMessage("NFC pairing is not supported on this device")
        }
        menu.column.addView(panel)
        panel.addOnLayoutChangeListener(PairingPanelLayoutListener(panel, this, menu))
    }

    private fun runPairing(active: JSONObject, inviting: Boolean, code: String) {
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                PairingStep({ true }, this@DeviceSyncFragment, inviting, context, code, active).run()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                context.showMessage(error.message ?: "Pairing failed")
            }
        }
    }

    private fun enterCode() {
        val input = EditText(requireContext()).apply { hint = "Invitation code" }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Enter invitation code")
            .setView(input)
            .setPositiveButton("Connect") { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { connect(it, null) } }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun connect(value: String, scanned: app.iso.gk.sync.SyncInvitationPreview?) {
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                InvitationConnector(this@DeviceSyncFragment, scanned).connect(value)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                context.showMessage(error.message ?: "Could not connect")
            }
        }
    }

    /** Asks before connecting to the device a scanned invitation names. */
    internal fun reviewScannedInvitation(value: String) {
        if (!isAdded) return
        val preview = runCatching { SyncPairing.invitationPreview(value) }.getOrNull()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Pair with ${preview?.name?.ifBlank { null } ?: "this device"}?")
            .setPositiveButton("Pair") { _, _ -> connect(value, preview) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Imports the invitation, which starts pairing with the device it names. */
    internal suspend fun connectInvitation(value: String, scanned: Boolean, confirmOnConnect: Boolean) {
        val context = requireContext().applicationContext
        withContext(Dispatchers.IO) { DeviceSync.importInvitation(context, value, null, confirmOnConnect) }
        if (scanned) context.showMessage("Connecting…")
        pairingOpen = false
        if (isAdded) render()
    }

    /** Refreshes the linked-account authorisation that internet pairing needs. */
    internal suspend fun refreshPairingAccess() {
        app.iso.gk.billing.ProAccounts.refreshNow()
    }

    /** Opens the pairing panel, unless the seats allow no more devices. */
    internal fun addDevice(peers: List<JSONObject>) {
        if (peers.size >= app.iso.gk.sync.SyncLimits.currentDeviceLimit()) {
            ShowProAllowance.show(parentFragmentManager)
            return
        }
        page = SyncPage.DEVICES
        pairingOpen = true
        revealPairingOnLayout = true
        render()
    }

    /** Probes one device again and redraws its row. */
    internal fun refreshConnection(row: DeviceConnectionRow) {
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { SyncPairing.refresh(context, true) }
            row.state.value = SyncPairing.online.value?.get(row.peer) == true
            render()
        }
    }

    private object ShowProAllowance {
        fun show(manager: FragmentManager) = app.iso.gk.billing.ProSheet.showOnce(manager)
    }
}
