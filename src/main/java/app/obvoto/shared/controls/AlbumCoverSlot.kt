/*
 * One cover's pixel rectangle, measured from the mosaic's origin.
 */
package app.obvoto.shared.controls

internal data class AlbumCoverSlot(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
