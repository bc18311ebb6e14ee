/*
 * Turns a requested crop rectangle into a video pixel rectangle whose origin and size are all even
 * and at least 2×2. The rectangle stays inside the video's dimensions rounded down to even. The
 * request can be either fractional edges of the frame or a selection in displayed-image pixels.
 * Both paths scale to video pixels as doubles and share one snapping and clamping step. The result
 * is null when the inputs cannot give a valid rectangle.
 */
package app.iso.gk.ui.edit.video

import app.obvoto.shared.editor.PhotoCrop
import kotlin.ranges.coerceIn

internal data class VideoCropBounds(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    companion object {
        /**
         * Crop edges are scaled as fractions of the frame, e.g. left 0.25 on a 1920-wide video
         * gives 480.0.
         */
        fun fromCrop(
            crop: PhotoCrop,
            width: Int,
            height: Int,
        ): VideoCropBounds? = resolve(
            crop.left.toDouble() * width,
            crop.top.toDouble() * height,
            crop.right.toDouble() * width,
            crop.bottom.toDouble() * height,
            width,
            height,
        )

        fun fromSelection(
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            imageWidth: Int,
            imageHeight: Int,
            videoWidth: Int,
            videoHeight: Int,
        ): VideoCropBounds? {
            // Rejects an empty or inverted selection and a zero image size, which would otherwise
            // divide by zero below.
            if (imageWidth <= 0 || imageHeight <= 0 || right <= left || bottom <= top) return null
            // Rescales from image to video pixels, e.g. left 100 on a 640-wide image of a
            // 1920-wide video gives 300.0.
            return resolve(
                left.toDouble() * videoWidth / imageWidth,
                top.toDouble() * videoHeight / imageHeight,
                right.toDouble() * videoWidth / imageWidth,
                bottom.toDouble() * videoHeight / imageHeight,
                videoWidth,
                videoHeight,
            )
        }

        private fun resolve(
            requestedLeft: Double,
            requestedTop: Double,
            requestedRight: Double,
            requestedBottom: Double,
            videoWidth: Int,
            videoHeight: Int,
        ): VideoCropBounds? {
            // A dimension below 2 cannot hold a 2-pixel even crop.
            if (videoWidth < 2 || videoHeight < 2) return null
            // Odd sizes round down, e.g. 1081 becomes 1080, so edges never land on the last odd
            // row or column.
            val evenWidth = videoWidth / 2 * 2
            val evenHeight = videoHeight / 2 * 2
            // Capped at two pixels short of the edge so a width of 2 always fits.
            val x = requestedLeft.evenPixel().coerceIn(0, evenWidth - 2)
            val y = requestedTop.evenPixel().coerceIn(0, evenHeight - 2)
            // A right edge at or before x is pushed to x+2, e.g. requested left 1000.7 and right
            // 1001.0 give x 1000 and right 1002, so the width is 2.
            val right = requestedRight.evenPixel().coerceIn(x + 2, evenWidth)
            val bottom = requestedBottom.evenPixel().coerceIn(y + 2, evenHeight)
            return VideoCropBounds(x, y, right - x, bottom - y)
        }

        // Truncates to an even pixel coordinate.
        private fun Double.evenPixel(): Int = toInt() / 2 * 2
    }
}
