/*
 * Integer pixel rectangle for a crop, as returned by PhotoCrop.pixels.
 */
package app.obvoto.shared.editor

data class PhotoCropPixels(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
