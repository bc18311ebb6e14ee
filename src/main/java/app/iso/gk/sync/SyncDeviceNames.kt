/*
 * Keeps device-name labels in the sync config JSON and passes them between peers. rename writes a
 * new label for this device under the local key, or for a peer as a rename request plus a shown
 * name. outgoing copies both into a message. receive applies a peer's label and any rename request
 * aimed at this device, and returns whether anything changed, so that the Context overload
 * notifies listeners only then.
 */
package app.iso.gk.sync

import android.content.Context
import org.json.JSONObject

/** Keeps device names in sync between peers using clocked labels. */
object SyncDeviceNames {
    private const val LOCAL = "syncDeviceLabel"
    fun clean(value: String) = cleanSyncDeviceName(value)

    /**
     * A missing key gives null, but an object that is present with bad or missing fields throws
     * from getString, getLong or validated.
     */
    private fun label(json: JSONObject, key: String) = json.optJSONObject(key)?.let {
        SyncDeviceLabel(it.getString("value"), it.getLong("clock"), it.getString("writer")).validated()
    }

    fun name(c: Context): String? = DeviceSync.config(c).optJSONObject(LOCAL)?.optString("value")
        ?.takeIf { it.isNotBlank() }

    /**
     * Renames [peer], or this device when [peer] is null. The new label gets a clock above any stored or
     * pending label for that device.
     */
    fun rename(c: Context, peer: String?, value: String, done: (String?) -> Unit) {
        SyncControlEdits.submit(c, done) {
            DeviceSync.init(c)
            val writer = SyncPush.deviceId(c)
            DeviceSync.store.update { cfg ->
                if (peer == null) {
                    // Only the stored local label bounds the clock here, because this path keeps
                    // no pending request for its own device.
                    val next = SyncDeviceLabel.next(value, writer, label(cfg, LOCAL))
                    cfg.put(LOCAL, JSONObject(next.fields()))
                } else SyncPeers.update(cfg, peer) { state ->
                    val endpoint = state.getJSONObject("peer")
                    val next = SyncDeviceLabel.next(
                        value, writer, label(endpoint, "deviceLabel"), label(endpoint, "renameRequest"))
                    // The peer's shown name switches to the requested value at once, while its
                    // deviceLabel stays unchanged until the peer sends back a label.
                    endpoint.put("renameRequest", JSONObject(next.fields())).put("name", next.value)
                }
            }
        }
    }

    /** Copies the local label and any pending rename request into [message]. */
    internal fun outgoing(cfg: JSONObject, message: JSONObject) {
        // Rebuilding each object from its string keeps the message from sharing JSON objects with
        // cfg.
        cfg.optJSONObject(LOCAL)?.let { message.put("deviceLabel", JSONObject(it.toString())) }
        cfg.optJSONObject("peer")?.optJSONObject("renameRequest")?.let {
            message.put("renameDevice", JSONObject(it.toString()))
        }
    }

    /** Applies a received label and rename request to [cfg]; returns whether anything was changed. */
    internal fun receive(cfg: JSONObject, peer: String, message: JSONObject): Boolean {
        val received = label(message, "deviceLabel")
        val request = label(message, "renameDevice")
        if (received == null && request == null) return false
        var changed = false
        SyncPeers.update(cfg, peer) { state ->
            received?.let {
                val endpoint = state.getJSONObject("peer")
                val ack = it.acknowledge(label(endpoint, "deviceLabel"), label(endpoint, "renameRequest"))
                if (ack.storeLabel) endpoint.put("deviceLabel", JSONObject(it.fields()))
                if (ack.showLabel) endpoint.put("name", it.value)
                if (ack.clearRequest) endpoint.remove("renameRequest")
                // showLabel alone never counts as a change, since it can only be true when
                // storeLabel is also true.
                changed = changed || ack.storeLabel || ack.clearRequest
            }
        }
        request?.let {
            // A rename request replaces this device's local label only when it wins on clock, then
            // on writer.
            if (it.newerThan(label(cfg, LOCAL))) {
                cfg.put(LOCAL, JSONObject(it.fields())); changed = true
            }
        }
        return changed
    }

    internal fun receive(c: Context, peer: String, message: JSONObject) {
        // This key check skips the store update when the message has neither label field.
        if (!message.has("deviceLabel") && !message.has("renameDevice")) return
        var changed = false
        DeviceSync.store.update { cfg ->
            changed = receive(cfg, peer, message)
        }
        // Listeners are notified after the store update has returned, and only when a label was
        // stored, a request was cleared or the local name was replaced.
        if (changed) SyncPairing.notifyChanged()
    }
}
