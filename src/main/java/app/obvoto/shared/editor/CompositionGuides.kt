/*
 * Turns an adjustable grid and a preview viewport into guide outlines and controls, then draws
 * them with Compose. guideDecorations works in the grid's output coordinates and converts each
 * coordinate to preview pixels with the viewport scale, rounding each one.
 * CompositionGuideOutlines paints the outlines on a canvas, and CompositionGuideButton renders a
 * single control as an icon, a symbol or a text button. A control without bounds becomes a plain
 * outlined button showing its label.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.CompactIconAction
import kotlin.math.roundToInt

data class CompositionGuides(
    val outlines: List<CompositionGuideOutline>,
    val controls: List<CompositionGuideControl>,
)

/**
 * Controls come out in a fixed order: region corners first, then for each item delete and replace
 * (when selected), rotate and playback, and finally one add-overlay or choose-media button.
 */
internal fun AdjustablePipGrid.guideDecorations(
    viewport: CompositionPreviewViewport,
    selectedId: Long?,
    highlighted: Int?,
    playing: Set<Long>,
    cornerSize: Int,
    playbackSize: Int,
): CompositionGuides {
    val outlines = mutableListOf<CompositionGuideOutline>()
    val controls = mutableListOf<CompositionGuideControl>()
    val (width, height) = outputSize()
    val scale = viewport.scale

    /**
     * Overlay mode has no cells, so region outlines and region buttons only appear in grid mode;
     * highlighted is compared against the cell's group number.
     */
    val cells = if (overlayMode) emptyMap() else cells(width, height)
    cells.forEach { (group, bounds) ->
        val scaled = PipRect(
            bounds.x.scaledPx(scale),
            bounds.y.scaledPx(scale),
            bounds.width.scaledPx(scale),
            bounds.height.scaledPx(scale),
        )
        outlines += CompositionGuideOutline(scaled, highlighted = highlighted == group)
        // Empty regions get remove/choose corner buttons
        if (items.none { it.group == group }) {
            controls.corner(cornerSize, scale, bounds, false, CompositionGuideAction.RemoveRegion, group.toLong())
            controls.corner(cornerSize, scale, bounds, true, CompositionGuideAction.ChooseRegion, group.toLong())
        }
    }

    val slots = slots(width, height)
    val panesById = viewport.panes.associateBy { it.id }
    items.forEach { item ->
        val slot = slots[item.id] ?: return@forEach
        if (item.id == selectedId) {
            // The selected outline uses the viewport pane's slot as is, with no rescaling; it is
            // absent when no pane has that id.
            panesById[item.id]?.let { outlines += CompositionGuideOutline(it.slot, selected = true) }
            controls.corner(cornerSize, scale, slot, false, CompositionGuideAction.DeleteMedia, item.id)
            controls.corner(cornerSize, scale, slot, true, CompositionGuideAction.ReplaceMedia, item.id)
        }
        // The rotate button is anchored at the slot's scaled bottom-right, shifted back by
        // playbackSize and sized cornerSize, then clamped into the viewport. For example, a scaled
        // right edge of 500 with playbackSize 48 gives x=452.
        controls += CompositionGuideControl(
            CompositionGuideAction.RotateMedia,
            item.id,
            PipRect(
                x = ((slot.x + slot.width).scaledPx(scale) - playbackSize)
                    .coerceIn(0, (viewport.width - cornerSize).coerceAtLeast(0)),
                y = ((slot.y + slot.height).scaledPx(scale) - playbackSize)
                    .coerceIn(0, (viewport.height - cornerSize).coerceAtLeast(0)),
                width = cornerSize,
                height = cornerSize,
            ),
        )
        // The play button is centred on the slot: the scaled centre minus half of playbackSize,
        // with no clamping.
        if (item.video) controls += CompositionGuideControl(
            CompositionGuideAction.TogglePlayback,
            item.id,
            PipRect(
                x = (slot.x + slot.width / 2).scaledPx(scale) - playbackSize / 2,
                y = (slot.y + slot.height / 2).scaledPx(scale) - playbackSize / 2,
                width = playbackSize,
                height = playbackSize,
            ),
            playing = item.id in playing,
        )
    }
    /**
     * Overlay mode always adds an add-overlay button; grid mode adds choose-media only when there
     * are no cells.
     */
    if (overlayMode) controls += CompositionGuideControl(CompositionGuideAction.AddOverlay)
    else if (cells.isEmpty()) controls += CompositionGuideControl(CompositionGuideAction.ChooseMedia)
    return CompositionGuides(outlines, controls)
}

// Adds a square control at the top-left or top-right corner of the unscaled bounds
private fun MutableList<CompositionGuideControl>.corner(
    cornerSize: Int,
    scale: Float,
    bounds: PipRect,
    trailing: Boolean,
    action: CompositionGuideAction,
    id: Long,
) {
    // With bounds x=100 and width=200, scale 0.5 and cornerSize 40, a trailing button sits at
    // 150-40=110 and a leading one at 50.
    add(CompositionGuideControl(
        action,
        id,
        PipRect(if (trailing) (bounds.x + bounds.width).scaledPx(scale) - cornerSize else bounds.x.scaledPx(scale), bounds.y.scaledPx(scale), cornerSize, cornerSize),
    ))
}

/**
 * Converts an output-space length to preview pixels, rounded to the nearest pixel.
 */
private fun Int.scaledPx(scale: Float) = (this * scale).roundToInt()

@Composable
fun CompositionGuideOutlines(outlines: List<CompositionGuideOutline>, accent: Color) {
    Canvas(Modifier.fillMaxSize()) {
        outlines.forEach { outline ->
            val bounds = outline.bounds
            // Selected outlines use a 2 dp stroke and all others use 1 dp.
            val stroke = if (outline.selected) 2.dp.toPx() else 1.dp.toPx()
            // Boxes too small to hold the stroke are not drawn at all, not even their highlight.
            if (bounds.width > stroke && bounds.height > stroke) {
                // A highlighted outline also gets a translucent accent fill over its whole box.
                if (outline.highlighted) drawRect(
                    color = accent.copy(alpha = 0.235f),
                    topLeft = Offset(bounds.x.toFloat(), bounds.y.toFloat()),
                    size = Size(bounds.width.toFloat(), bounds.height.toFloat()),
                )
                // The stroke is inset by half its width so that it stays inside the bounds.
                drawRect(
                    color = if (outline.selected) accent else Color.Gray,
                    topLeft = Offset(bounds.x.toFloat() + stroke / 2, bounds.y.toFloat() + stroke / 2),
                    size = Size(bounds.width.toFloat() - stroke, bounds.height.toFloat() - stroke),
                    style = Stroke(width = stroke),
                )
            }
        }
    }
}

@Composable
fun CompositionGuideButton(
    control: CompositionGuideControl,
    enabled: Boolean,
    rotateIcon: Painter,
    playIcon: Painter,
    pauseIcon: Painter,
    onClick: () -> Unit,
) {
    // A control without bounds becomes a text button showing its label.
    if (control.bounds == null) {
        OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        ) { Text(control.label) }
        return
    }
    // Only rotate and playback get icons, drawn on a circular backdrop; every other control gets a
    // square backdrop with a symbol instead.
    val icon = when (control.action) {
        CompositionGuideAction.RotateMedia -> rotateIcon
        CompositionGuideAction.TogglePlayback -> if (control.playing) pauseIcon else playIcon
        else -> null
    }
    // The button fills whatever space it is given; control.bounds is not applied here.
    CompactIconAction(
        label = control.label,
        onClick = onClick,
        modifier = Modifier
            .fillMaxSize()
            .background(
                Color.Black.copy(alpha = 0.6f),
                if (icon == null) RectangleShape else CircleShape,
            ),
        enabled = enabled,
    ) {
        if (icon != null) Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(Color.White),
        ) else Text(
            text = if (control.action == CompositionGuideAction.RemoveRegion || control.action == CompositionGuideAction.DeleteMedia) "×" else "+",
            color = Color.White,
            fontSize = 24.sp,
        )
    }
}
