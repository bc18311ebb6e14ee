/*
 * Tracks one pointer gesture over a media pane. begin saves the start point and the current pan.
 * pan drags the media and reports a drop group, while pinch and wheel zoom it. end keeps the pan
 * unless the gesture was a real drag onto another group; then it restores the saved pan and moves
 * the media there. pan, pinch and end's drop all need begin first, and end clears the start point.
 */
package app.obvoto.shared.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class CompositionPaneGestures(
    private val grid: AdjustablePipGrid,
    private val media: GridMedia,
) {
    private var start: Offset? = null
    private var previous = Offset.Zero
    private var moved = false
    /**
     * Once any pinch happens, no drop target is reported for the rest of the gesture.
     */
    private var zoomed = false
    private var originalPan = Offset.Zero

    fun begin(point: Offset) {
        start = point
        previous = point
        originalPan = Offset(media.panX, media.panY)
        moved = false
        zoomed = false
    }

    fun updatePointer(point: Offset) {
        previous = point
    }

    fun pinch(factor: Float): Boolean {
        if (start == null || !factor.isFinite() || factor <= 0f) return false
        zoomed = true
        applyZoom(factor)
        return true
    }

    fun wheel(steps: Float): Boolean {
        if (!steps.isFinite() || steps == 0f) return false
        // Each wheel step scales by 1.12, so two steps give about 1.254 and -1 gives about 0.893.
        applyZoom(1.12f.pow(steps))
        return true
    }

    fun pan(
        point: Offset,
        canvasOrigin: Offset,
        viewport: CompositionPreviewViewport,
        paneSize: IntSize,
        touchSlop: Float,
    ): Int? {
        val down = start ?: return null
        moved = moved || (point - down).getDistance() > touchSlop
        val delta = point - previous
        previous = point
        val width = if (grid.overlayMode) viewport.width else paneSize.width
        val height = if (grid.overlayMode) viewport.height else paneSize.height
        // Pan is a fraction of the viewport in overlay mode and of the pane otherwise. A 50 px
        // drag in a 200 px pane adds 0.25, clamped to -1..1.
        media.panX = (media.panX + delta.x / width.coerceAtLeast(1)).coerceIn(-1f, 1f)
        media.panY = (media.panY + delta.y / height.coerceAtLeast(1)).coerceIn(-1f, 1f)
        return destination(point, canvasOrigin, viewport)
    }

    fun end(
        point: Offset,
        canvasOrigin: Offset,
        viewport: CompositionPreviewViewport,
        canceled: Boolean,
    ): Boolean {
        val drop = if (start != null && moved && !canceled) destination(point, canvasOrigin, viewport) else null
        start = null
        if (drop == null) return true
        // A drop puts back the pan from before the drag.
        media.panX = originalPan.x
        media.panY = originalPan.y
        return grid.move(media.id, drop)
    }

    private fun destination(
        point: Offset,
        origin: Offset,
        viewport: CompositionPreviewViewport,
    ): Int? {
        if (zoomed || grid.overlayMode || viewport.width <= 0 || viewport.height <= 0) return null
        val local = (point - origin) / viewport.scale
        val (canvasWidth, canvasHeight) = grid.outputSize()
        return grid.hit(local.x, local.y, canvasWidth, canvasHeight)?.takeIf { it != media.group }
    }

    private fun applyZoom(factor: Float) {
        media.fraction = (media.fraction * factor).coerceIn(0.25f, 8f)
    }
}
