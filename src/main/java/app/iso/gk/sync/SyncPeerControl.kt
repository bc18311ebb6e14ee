package app.iso.gk.sync

import org.json.JSONException
import org.json.JSONObject

/** Per-device sync switch, migrated once from the former global switch. */
object SyncPeerControl {
    const val KEY = "peerSyncEnabled"

    fun enabled(cfg: JSONObject): Boolean = SyncPeerPermission.allowed(cfg.optBoolean(KEY, true))

    fun set(cfg: JSONObject, value: Boolean) {
        cfg.put(KEY, value)
    }

    /** Copies the former global "off" state to every peer once, then turns the global switch back on. */
    @Throws(JSONException::class)
    fun migrate(cfg: JSONObject): Boolean {
        // The version marker makes this run once; a second call returns false.
        if (cfg.optInt("peerSyncControlVersion") >= 1) return false
        if (!cfg.optBoolean("syncEnabled", true)) {
            // Each known peer is turned off before the global switch is turned back on, so those
            // peers stay off.
            SyncPeers.ids(cfg).forEach { id -> SyncPeers.update(cfg, id) { set(it, false) } }
            cfg.put("syncEnabled", true)
        }
        cfg.put("peerSyncControlVersion", 1)
        return true
    }
}
