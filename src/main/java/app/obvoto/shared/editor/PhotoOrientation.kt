package app.obvoto.shared.editor

/**
 * A non-destructive orientation state: quarter turns plus mirror signs.
 */
@ConsistentCopyVisibility
data class PhotoOrientation private constructor(
    val quarterTurns: Int,
    val scaleX: Int,
    val scaleY: Int,
) {
    /**
     * Ranges 0..270, because quarterTurns always stays in 0..3.
     */
    val rotationDegrees: Int get() = quarterTurns * 90

    /**
     * Odd quarter turns exchange the output width and height.
     */
    val swapsDimensions: Boolean get() = quarterTurns % 2 != 0

    fun apply(action: PhotoOrientationAction): PhotoOrientation = when (action) {
        // After a quarter turn, a horizontal mirror acts vertically, so the two signs trade
        // places.
        PhotoOrientationAction.Rotate -> copy(
            quarterTurns = (quarterTurns + 1) % 4,
            scaleX = scaleY,
            scaleY = scaleX,
        )
        PhotoOrientationAction.FlipHorizontal -> flip(scaleX = -scaleX, scaleY = scaleY)
        PhotoOrientationAction.FlipVertical -> flip(scaleX = scaleX, scaleY = -scaleY)
    }

    private fun flip(scaleX: Int, scaleY: Int): PhotoOrientation {
        // Mirroring both axes equals a 180-degree rotation, so it is stored as two extra quarter
        // turns without mirroring. This keeps equality/hash stable.
        return if (scaleX == -1 && scaleY == -1) {
            copy(quarterTurns = (quarterTurns + 2) % 4, scaleX = 1, scaleY = 1)
        } else {
            copy(scaleX = scaleX, scaleY = scaleY)
        }
    }

    companion object {
        val Original = PhotoOrientation(quarterTurns = 0, scaleX = 1, scaleY = 1)
    }
}
