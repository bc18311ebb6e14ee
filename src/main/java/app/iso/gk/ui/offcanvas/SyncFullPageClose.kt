/*
 * Callback object that closes the fragment when invoked.
 */
package app.iso.gk.ui.offcanvas

internal class SyncFullPageClose(private val fragment: DeviceSyncFragment) : () -> Unit {
    override operator fun invoke() {
        fragment.close()
    }
}
