/*
 * Collects old Quick Send receipts from the sync config and hands them to
 * QuickShareTransfers.importLegacy, then reads back the stored transfer list.
 */
package app.iso.gk.ui

import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.QuickShareTransfers
import app.iso.gk.sync.SyncPeers
import org.json.JSONObject

suspend fun QuickSendActivity.loadedReceipts(): List<JSONObject> {
    val config = DeviceSync.config(this)
    // Peer histories plus quick-tap history, keeping only Quick Send receipts
    val legacy = (SyncPeers.views(config).flatMap { peer ->
        val history = peer.optJSONArray("history")
        (0 until (history?.length() ?: 0)).mapNotNull { index -> history?.optJSONObject(index) }
    } + (config.optJSONArray("quickTapHistory")?.let { array -> (0 until array.length()).map(array::getJSONObject) }.orEmpty()))
        .filter { receipt -> receipt.optBoolean("quickShare") || receipt.optString("folder") == "Quick Send" }
    // Called before list, so the list is read after the legacy receipts have been passed in.
    QuickShareTransfers.importLegacy(this, legacy)
    // Asks for one entry more than historyLimit, e.g. 21 for a limit of 20.
    return QuickShareTransfers.list(this, historyLimit + 1)
}
