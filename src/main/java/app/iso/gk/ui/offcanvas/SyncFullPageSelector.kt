/*
 * Function object that forwards each chosen SyncPage to the fragment's selectSyncPage.
 */
package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.SyncPage

internal class FullPageSelector(private val fragment: DeviceSyncFragment) : (SyncPage) -> Unit {
    override operator fun invoke(page: SyncPage) = fragment.selectSyncPage(page)
}
