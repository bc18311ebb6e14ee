/*
 * Collects first-visible position pairs, pinging WorkCoordinator.interaction while a scroll is in
 * progress, then notifying the collection on every emission.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.WorkCoordinator
import kotlinx.coroutines.flow.FlowCollector

class FirstVisibleCollector(
    private val collection: SharedAndroidBrowseCollection
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        if (collection.state.isScrollInProgress) WorkCoordinator.interaction()
        collection.onFirstVisible()
    }
}
