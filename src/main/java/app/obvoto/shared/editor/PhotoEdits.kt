package app.obvoto.shared.editor

/**
 * Immutable recipe for photo edits. Orientation and crop are held in the rotated image's
 * normalized coordinate space.
 */
data class PhotoEdits(
    val orientation: PhotoOrientation = PhotoOrientation.Original,
    val crop: PhotoCrop = PhotoCrop.Full,
    val filter: PhotoColorFilter = PhotoColorFilter(),
) {
    /**
     * Orientation and crop change together, so the crop still covers the same photo region.
     */
    fun orient(action: PhotoOrientationAction): PhotoEdits = copy(
        orientation = orientation.apply(action),
        crop = crop.orient(action),
    )
}
