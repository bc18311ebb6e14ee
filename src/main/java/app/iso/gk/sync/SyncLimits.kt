package app.iso.gk.sync

import app.iso.gk.billing.ProAccess
import org.json.JSONObject

/**
 * Entitlement policy for device slots and local sync pairs.
 *
 * Device slots follow the verified seat count. Free sync has one folder pair in total,
 * while Pro has no app-side folder limit.
 */
object SyncLimits {
    /** Device slots for a free entitlement (no seats) or a Pro entitlement with one seat. */
    fun deviceLimit(pro: Boolean): Int =
        SyncDeviceCapacity.limit(if (pro) 1 else 0)

    private fun seats(): Int = ProAccess.verifiedSeatCount.coerceAtLeast(if (DeviceSync.accessAllowed) 1 else 0)

    /** Current effective device slots. */
    fun currentDeviceLimit(): Int = SyncDeviceCapacity.limit(seats())

    /** Throws if another device would exceed this subscription's slot cap. */
    fun requireDevice(cfg: JSONObject) {
        SyncDeviceCapacity.requireSlot(SyncPeers.ids(cfg).size, seats())
    }

    /**
     * Throws when adding another local sync pair would exceed this entitlement.
     * Without Pro, a pair may only be added while no folder pair exists yet.
     */
    fun requireFolder(cfg: JSONObject, pro: Boolean) {
        if (!(pro || (if (SyncPeers.ids(cfg).isEmpty()) SyncFolders.list(cfg).size else SyncPeers.views(cfg).sumOf { SyncFolders.list(it).size }) == 0))
            error("Free sync supports one folder pair total. Upgrade to Pro to add more.")
    }

    /** True when the configuration fits the entitlement, so sync may run. */
    fun canRun(cfg: JSONObject, pro: Boolean): Boolean {
        if (pro) return true
        val peers = SyncPeers.ids(cfg)
        if (peers.size > 1) return false
        val views = SyncPeers.views(cfg)
        val total = views.sumOf { SyncFolders.list(it).size }
        return total <= 1
    }
}
