/*
 * A function object forwarding each route id to the fragment's selectionAction.
 */
package app.iso.gk.ui.mainnavigation

internal class MusicAlbumsSelectionRef(
    private val receiver: MusicAlbumsFragment
) : (Int) -> Unit {
    override fun invoke(routeId: Int) {
        receiver.selectionAction(routeId)
    }
}
