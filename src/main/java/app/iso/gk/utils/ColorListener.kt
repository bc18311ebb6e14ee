/*
 * Callback reporting a clicked color and its selected position.
 */
package app.iso.gk.utils

interface ColorListener {
    fun onColorClicked(color: Int, positionSelected: Int)
}
