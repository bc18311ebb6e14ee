/*
 * Function object that asks the fragment to refresh the connection of its one bound row.
 */
package app.iso.gk.ui.offcanvas

internal class DeviceRowRefresh(
    private val fragment: DeviceSyncFragment,
    private val row: DeviceSyncFragment.DeviceConnectionRow
) : () -> Unit {
    override operator fun invoke() = fragment.refreshConnection(row)
}
