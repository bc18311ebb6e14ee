/*
 * Forwards a chosen selection action id to the fragment's handler.
 */
package app.iso.gk.ui.mainnavigation

private class SelectionActionHandler(
    private val fragment: AlbumsFragment,
) : (Int) -> Unit {
    override fun invoke(id: Int) = fragment.onSelectionAction(id)
}
