/*
 * Behaves like DevicesAddDeviceFirst: invoking it passes the stored peers to fragment.addDevice.
 */
package app.iso.gk.ui.offcanvas

import org.json.JSONObject

internal class DevicesAddDeviceSecond(
    private val peers: List<JSONObject>,
    private val fragment: DeviceSyncFragment
) : () -> Unit {
    override operator fun invoke() = fragment.addDevice(peers)
}
