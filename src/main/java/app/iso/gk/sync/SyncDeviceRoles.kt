package app.iso.gk.sync

import org.json.JSONObject

/** Derives the device's roles from its folders and cloud state; [SyncRoleLabels] formats them. */
internal object SyncDeviceRoles {
    /**
     * [local] picks between this device's roles and a peer's.
     */
    fun roles(cfg: JSONObject, local: Boolean): List<String> = SyncRoleLabels.roles(
        SyncFolders.list(cfg).map { it.received }, SyncPeers.localCloud(cfg), local)
    fun suffix(cfg: JSONObject, local: Boolean) = SyncRoleLabels.suffix(roles(cfg, local))
}
