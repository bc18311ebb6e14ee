/*
 * Holds a crop as fractions of the oriented image's size and converts it to pixel bounds for a
 * given image. Each edit returns a new instance: orient remaps the box for a rotation or flip,
 * move shifts it at a fixed size, and resize grows it away from the opposite edge. Because the
 * constructor is private, crops start from Full or centered.
 */
package app.obvoto.shared.editor

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A normalized crop. Using coordinates in the already-rotated/flipped image keeps crop selection
 * WYSIWYG: the visible area remains the same photo region after orientation changes.
 */
@ConsistentCopyVisibility
data class PhotoCrop private constructor(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    fun pixels(imageWidth: Int, imageHeight: Int): PhotoCropPixels {
        require(imageWidth > 0 && imageHeight > 0)
        // The start is clamped so at least one pixel remains, and the end to at least start plus
        // one, so width and height are never below 1; left 0.25 of 400 gives x 100.
        val x = (left * imageWidth).roundToInt().coerceIn(0, imageWidth - 1)
        val y = (top * imageHeight).roundToInt().coerceIn(0, imageHeight - 1)
        val right = (right * imageWidth).roundToInt().coerceIn(x + 1, imageWidth)
        val bottom = (bottom * imageHeight).roundToInt().coerceIn(y + 1, imageHeight)
        return PhotoCropPixels(x, y, right - x, bottom - y)
    }

    fun orient(action: PhotoOrientationAction): PhotoCrop = when (action) {
        // Maps each point (u, v) to (1 - v, u), so width and height swap; (0.1, 0.2, 0.4, 0.7)
        // becomes (0.3, 0.1, 0.8, 0.4).
        PhotoOrientationAction.Rotate -> copy(
            left = 1f - bottom,
            top = left,
            right = 1f - top,
            bottom = right,
        )
        PhotoOrientationAction.FlipHorizontal -> copy(
            left = 1f - right,
            right = 1f - left,
        )
        PhotoOrientationAction.FlipVertical -> copy(
            top = 1f - bottom,
            bottom = 1f - top,
        )
    }

    fun move(dx: Float, dy: Float): PhotoCrop {
        // Clamping the shift to the room on each side keeps the box inside the unit square at its
        // size; with left 0.1 and right 0.9, dx 0.3 becomes 0.1.
        val safeDx = dx.coerceIn(-left, 1f - right)
        val safeDy = dy.coerceIn(-top, 1f - bottom)
        return copy(
            left = left + safeDx,
            top = top + safeDy,
            right = right + safeDx,
            bottom = bottom + safeDy,
        )
    }

    /**
     * Resizes from the opposite edge/corner as an anchor. Bounds are clamped before and after
     * aspect-ratio correction.
     */
    internal fun resize(
        xSign: Int,
        ySign: Int,
        dx: Float,
        dy: Float,
        aspectRatio: Float?,
    ): PhotoCrop {
        val anchorX = if (xSign < 0) right else left
        val anchorY = if (ySign < 0) bottom else top
        val maxWidth = if (xSign < 0) anchorX else 1f - anchorX
        val maxHeight = if (ySign < 0) anchorY else 1f - anchorY
        // Capping the minimum at the maximum stops coerceIn from throwing when the anchor is
        // within 0.02 of the image edge.
        val minWidth = min(0.02f, maxWidth)
        val minHeight = min(0.02f, maxHeight)
        var newWidth = (width + xSign * dx).coerceIn(minWidth, maxWidth)
        var newHeight = (height + ySign * dy).coerceIn(minHeight, maxHeight)
        if (aspectRatio != null) {
            // This upper bound keeps width / ratio within maxHeight.
            val maxRatioWidth = min(maxWidth, aspectRatio * maxHeight)
            val minRatioWidth = min(minWidth, aspectRatio * minHeight)
            // The axis that moved more drives the size, with dy scaled by the ratio; at ratio 2,
            // dx 0.05 beats dy 0.01 (0.02), so width leads.
            newWidth = if (abs(dx) >= abs(dy) * aspectRatio) {
                newWidth
            } else {
                aspectRatio * newHeight
            }.coerceIn(minRatioWidth, maxRatioWidth)
            newHeight = newWidth / aspectRatio
        }
        return copy(
            left = if (xSign < 0) anchorX - newWidth else anchorX,
            top = if (ySign < 0) anchorY - newHeight else anchorY,
            right = if (xSign < 0) anchorX else anchorX + newWidth,
            bottom = if (ySign < 0) anchorY else anchorY + newHeight,
        )
    }

    companion object {
        val Full = PhotoCrop(0f, 0f, 1f, 1f)

        /** Centers the largest feasible crop with output aspect [ratio] in an image. */
        fun centered(ratio: Float, imageAspect: Float): PhotoCrop {
            require(ratio.isFinite() && ratio > 0f)
            require(imageAspect.isFinite() && imageAspect > 0f)
            // With ratio 1 on an image of aspect 1.5, relative is 0.667, which gives the box
            // (0.167, 0, 0.833, 1).
            val relative = ratio / imageAspect
            val width = min(1f, relative)
            val height = min(1f, 1f / relative)
            val left = (1f - width) / 2f
            val top = (1f - height) / 2f
            return PhotoCrop(left, top, (width + 1f) / 2f, (1f + height) / 2f)
        }
    }
}
