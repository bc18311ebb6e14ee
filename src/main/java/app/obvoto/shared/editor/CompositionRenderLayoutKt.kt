/*
 * Builds a render layout from the grid's output size, pairing each frame with its slot. getValue
 * throws if a framed media has no slot.
 */
@file:JvmName("CompositionRenderLayoutKt")

package app.obvoto.shared.editor

fun AdjustablePipGrid.renderLayout(): CompositionRenderLayout {
    val (width, height) = outputSize()
    val frames = rectangles(width, height)
    val derivedSlots = slots(width, height)
    return CompositionRenderLayout(
        width = width,
        height = height,
        panes = frames.mapValues { (media, frame) ->
            CompositionRenderPane(
                frame = frame,
                slot = derivedSlots.getValue(media),
            )
        },
    )
}
