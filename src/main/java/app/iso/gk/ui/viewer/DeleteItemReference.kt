/*
 * Wraps one item as a no-argument callback that asks the viewer fragment to delete it.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.model.MediaItemObj

internal class DeleteItemReference(
    private val fragment: PaneMediaViewerFragment,
    private val item: MediaItemObj
) : () -> Unit {
    override fun invoke() {
        fragment.deleteItem(item)
    }
}
