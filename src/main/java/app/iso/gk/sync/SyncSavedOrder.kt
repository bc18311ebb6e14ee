/*
 * Merges a saved order with the available entries, and checks that a requested reorder is a
 * permutation of the current list.
 */
package app.iso.gk.sync

internal object SyncSavedOrder {
    fun restore(available: List<String>, saved: List<String>): List<String> {
        val current = available.toSet()
        val kept = saved.filter { it in current }
        // Available [a,b,c] with saved [c,x] gives [c,a,b]: x is dropped, and unsaved entries
        // follow in their available order.
        return (kept + available).distinct()
    }

    fun requireSameEntries(current: List<String>, requested: List<String>, label: String) {
        require(current.size == current.toSet().size &&
            requested.size == current.size && requested.toSet() == current.toSet()) {
            "$label list changed; try reordering again"
        }
    }
}
