/*
 * Geometry and drawing helpers for a filmstrip: handle limits, hit testing, evenly spaced sample
 * times and thumbnail slots, and painting of thumbnails, shaded gaps, selection borders and a
 * playhead. Selection x values are handle left edges, so drawing adds handleWidth to reach a
 * handle's right side.
 */
package app.obvoto.shared.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min

data class FilmstripSelection(val startX: Float, val endX: Float)

internal fun filmstripHandleBounds(
    boundaries: List<Float>,
    handle: Int,
    minimumSection: Float,
    minimumGap: Float = 0f,
): ClosedFloatingPointRange<Float>? {
    /**
     * Even handles keep minimumGap from the previous boundary and minimumSection to the next; odd
     * handles do the reverse, so sections run from even to odd handles.
     */
    val lowerSpacing = if (handle % 2 == 0) minimumGap else minimumSection
    val upperSpacing = if (handle % 2 == 0) minimumSection else minimumGap
    /**
     * Missing neighbours fall back to 0 and 1; for boundaries [0.1, 0.5] with section 0.2, handle
     * 1 gets 0.3..1. A null result means the neighbours are too close together.
     */
    val minimum = boundaries.getOrNull(handle - 1)?.plus(lowerSpacing) ?: 0f
    val maximum = boundaries.getOrNull(handle + 1)?.minus(upperSpacing) ?: 1f
    return if (minimum <= maximum) minimum..maximum else null
}

internal fun nearestFilmstripHandle(
    x: Float,
    centers: List<Float>,
    tolerance: Float,
): Int? {
    // An empty list gives null, and ties keep the lower index.
    val handle = centers.indices.minByOrNull { index -> abs(x - centers[index]) } ?: return null
    return handle.takeIf { abs(x - centers[it]) <= tolerance }
}

internal fun filmstripSampleTimes(durationMs: Long, count: Int): List<Long> {
    // For 1000 ms and 3 samples this yields 0, 333, 666.
    if (durationMs <= 0L || count <= 0) return emptyList()
    // Splits quotient and remainder so durationMs * index cannot overflow.
    return List(count) { index ->
        durationMs / count * index + durationMs % count * index / count
    }
}

internal fun filmstripThumbnailBounds(width: Int, index: Int, count: Int): IntRange {
    // Width 100 in 3 slots gives 0..32, 33..65 and 66..99, so the slots tile the width without
    // gaps.
    val start = (width.toLong() * index / count).toInt()
    val end = (width.toLong() * (index + 1) / count).toInt()
    return start until end
}

internal fun DrawScope.drawFilmstripThumbnails(images: List<ImageBitmap?>) {
    val width = size.width.toInt()
    val height = size.height.toInt()
    if (width <= 0 || height <= 0) return
    // Slots are based on the full list size, so a null image leaves its slot blank while the
    // others keep their places.
    images.forEachIndexed { index, image ->
        if (image == null) return@forEachIndexed
        val bounds = filmstripThumbnailBounds(width, index, images.size)
        if (bounds.isEmpty()) return@forEachIndexed
        drawImage(
            image = image,
            dstOffset = IntOffset(bounds.first, 0),
            dstSize = IntSize(bounds.last - bounds.first + 1, height),
        )
    }
}

internal fun DrawScope.drawFilmstripSelection(
    selections: List<FilmstripSelection>,
    progress: Float,
    handleWidth: Float,
    borderWidth: Float,
    progressWidth: Float,
    border: Color,
    shade: Color,
    playhead: Color,
) {
    val travel = size.width - handleWidth
    // Nothing is drawn when the handle fills the width, the height cannot fit both borders, or
    // there are no selections.
    if (travel <= 0f || size.height <= borderWidth * 2f || selections.isEmpty()) return
    fun shadeBetween(from: Float, to: Float) {
        if (to <= from || shade.alpha <= 0f) return
        drawRect(shade, topLeft = Offset(from, borderWidth), size = Size(to - from, size.height - borderWidth * 2f))
    }
    // Shading covers the areas before, between and after selections, stopping at handle edges.
    shadeBetween(handleWidth, selections.first().startX)
    selections.zipWithNext().forEach { (current, next) ->
        shadeBetween(current.endX + handleWidth, next.startX)
    }
    shadeBetween(selections.last().endX + handleWidth, travel)
    selections.forEach { (start, end) ->
        listOf(borderWidth / 2f, size.height - borderWidth / 2f).forEach { y ->
            drawLine(
                border,
                start = Offset(start + handleWidth - 1f, y),
                end = Offset(end + 1f, y),
                strokeWidth = borderWidth,
            )
        }
        // Grip lines are inset by 5 dp, or by a quarter of the height if that is smaller.
        val capInset = min(5.dp.toPx(), size.height / 4f)
        listOf(start, end).forEach { left ->
            val centerX = left + handleWidth / 2f
            drawLine(
                border,
                start = Offset(centerX, capInset),
                end = Offset(centerX, size.height - capInset),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
    val playheadX = FilmstripAxis(size.width, handleWidth).center(progress.coerceIn(0f, 1f))
    val knobRadius = 6.dp.roundToPx().toFloat()
    drawLine(playhead, Offset(playheadX, 0f), Offset(playheadX, size.height), strokeWidth = progressWidth)
    drawCircle(playhead, knobRadius, Offset(playheadX, knobRadius))
}
