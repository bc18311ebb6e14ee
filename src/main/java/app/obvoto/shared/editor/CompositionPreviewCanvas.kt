/*
 * Turns an AdjustablePipGrid into a scaled preview description and draws it with Compose.
 * previewViewport fits the grid's output size into the space it is given, scales every slot by one
 * factor, and turns each item's media frame into the slot's unrotated coordinates.
 * CompositionPreviewCanvas then centres a canvas of exactly the viewport size and places one
 * clipped media box per pane at its scaled slot, with the decoration drawn above them. The inner
 * layout pairs measurables with viewport.panes by index, so the content order must stay panes
 * first and decoration last.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * Uses one uniform scale, so the preview keeps the output's aspect ratio.
 */
fun AdjustablePipGrid.previewViewport(
    availableWidth: Int,
    availableHeight: Int,
    gutter: Int,
): CompositionPreviewViewport {
    // A non-positive area means nothing can be fitted, so no scale is computed.
    if (availableWidth <= 0 || availableHeight <= 0) return CompositionPreviewViewport()

    val (outputWidth, outputHeight) = outputSize()
    // The smaller ratio wins, for example a 1000x600 area, a gutter of 40 and a 1920x1080 output
    // give min(960/1920, 560/1080) = 0.5, which makes a 960x540 viewport.
    val scale = minOf(
        ((availableWidth - gutter).coerceAtLeast(1)).toFloat() / outputWidth,
        ((availableHeight - gutter).coerceAtLeast(1)).toFloat() / outputHeight,
    )
    val frames = rectangles(outputWidth, outputHeight)
    val slots = slots(outputWidth, outputHeight)
    // Items that have no slot or no frame are left out of the preview.
    val panes = items.mapNotNull { item ->
        val slot = slots[item.id] ?: return@mapNotNull null
        val frame = frames[item.id] ?: return@mapNotNull null
        // The frame is in the final, post-rotation coordinate space of the slot. Express it in the
        // slot's pre-rotation coordinate space.
        val turned = item.quarterTurns % 2 != 0
        val localWidth = if (turned) frame.height else frame.width
        val localHeight = if (turned) frame.width else frame.height
        // The swapped box shares its centre with the frame, for example a 200x100 frame at (50,30)
        // in a slot at the origin becomes 100x200 at (100,-20).
        val localFrame = PipRect(
            x = (frame.x - slot.x) + (frame.width - localWidth) / 2,
            y = (frame.y - slot.y) + (frame.height - localHeight) / 2,
            width = localWidth,
            height = localHeight,
        )
        // The rotation is -90 degrees per quarter turn, so 1 gives -90 and 3 gives -270.
        CompositionPreviewPane(
            id = item.id,
            slot = slot.scaledForPreview(scale),
            mediaFrame = localFrame.scaledForPreview(scale),
            rotation = -90f * item.quarterTurns,
        )
    }
    // The size is clamped to at least 1 so the canvas never measures to zero.
    return CompositionPreviewViewport(
        width = (outputWidth * scale).roundToInt().coerceAtLeast(1),
        height = (outputHeight * scale).roundToInt().coerceAtLeast(1),
        scale = scale,
        panes = panes,
    )
}

/**
 * Each value is rounded on its own, and sizes stay at least 1, so fixed constraints built from
 * them are always valid.
 */
private fun PipRect.scaledForPreview(scale: Float): PipRect = PipRect(
    x = (x * scale).roundToInt(),
    y = (y * scale).roundToInt(),
    width = (width * scale).roundToInt().coerceAtLeast(1),
    height = (height * scale).roundToInt().coerceAtLeast(1),
)

@Composable
fun CompositionPreviewCanvas(
    viewport: CompositionPreviewViewport,
    stageColor: Color,
    media: @Composable (CompositionPreviewPane) -> Unit,
    decoration: @Composable () -> Unit = {},
) {
    Layout(
        modifier = Modifier
            .fillMaxSize()
            .background(stageColor)
            .clipToBounds(),
        measurePolicy = remember(viewport) {
            MeasurePolicy { measurables, constraints ->
                val availableWidth = constraints.maxWidth
                val availableHeight = constraints.maxHeight
                // Clamping keeps the fixed canvas inside the incoming bounds when the viewport is
                // larger.
                val canvasWidth = viewport.width.coerceIn(0, availableWidth)
                val canvasHeight = viewport.height.coerceIn(0, availableHeight)
                val canvas = measurables.single().measure(
                    Constraints.fixed(canvasWidth, canvasHeight),
                )
                // The layout takes all the available space, and the canvas is centred in it, for
                // example 1000 wide with a 960 canvas gives x = 20.
                layout(availableWidth, availableHeight) {
                    canvas.place(
                        x = (availableWidth - canvasWidth) / 2,
                        y = (availableHeight - canvasHeight) / 2,
                    )
                }
            }
        },
        content = {
            Layout(
                modifier = Modifier
                    .background(Color.Black)
                    .clipToBounds(),
                measurePolicy = remember(viewport) {
                    MeasurePolicy { measurables, constraints ->
                        val stageWidth = constraints.maxWidth
                        val stageHeight = constraints.maxHeight
                        // Measurable i is the box for pane i because the content emits the panes
                        // in the same order.
                        val layers = viewport.panes.mapIndexed { index, pane ->
                            measurables[index].measure(
                                Constraints.fixed(pane.slot.width, pane.slot.height),
                            )
                        }
                        // The decoration box is emitted last, so it is the final measurable and
                        // fills the whole stage.
                        val overlay = measurables.last().measure(
                            Constraints.fixed(stageWidth, stageHeight),
                        )
                        layout(stageWidth, stageHeight) {
                            layers.forEachIndexed { index, placeable ->
                                val slot = viewport.panes[index].slot
                                placeable.place(slot.x, slot.y)
                            }
                            // zIndex 1 draws the decoration above every pane.
                            overlay.place(0, 0, zIndex = 1f)
                        }
                    }
                },
                content = {
                    viewport.panes.forEach { pane ->
                        key(pane.id) {
                            // Min constraints are passed down, so the media is forced to the
                            // slot's fixed size and is clipped to it.
                            Box(
                                modifier = Modifier.clipToBounds(),
                                propagateMinConstraints = true,
                            ) {
                                media(pane)
                            }
                        }
                    }
                    Box(propagateMinConstraints = true) {
                        decoration()
                    }
                },
            )
        },
    )
}
