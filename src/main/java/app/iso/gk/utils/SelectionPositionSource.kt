/*
 * Visits path, position and duration entries for given keys, returning an Int.
 */
package app.iso.gk.utils

interface SelectionPositionSource {
    fun visitSelectionPositions(keys: Set<String>, visit: (path: String, position: Int, duration: Int) -> Unit): Int
}
