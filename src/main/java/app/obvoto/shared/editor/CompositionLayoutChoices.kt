/*
 * Shows a column of tappable cards, one per entry in choices, and reports the tapped entry through
 * onChoose. AddMedia and Audio cards show a tinted icon, while every other choice shows a
 * miniature preview. The preview copies the current grid's orientation, visibility flags, rows and
 * tallCenters into a fresh AdjustablePipGrid, applies the choice to that copy and draws the cells
 * it yields, so the preview runs applyTo on a separate grid object rather than on current.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composition layout options — each row shows a miniature diagram of what
 * that choice does, or an icon for the add-media and audio choices.
 */
@Composable
fun CompositionLayoutChoices(
    current: AdjustablePipGrid,
    addIcon: Painter,
    audioIcon: Painter,
    onChoose: (CompositionLayoutChoice) -> Unit,
    accent: Color = MaterialTheme.colorScheme.primary,
    card: Color = MaterialTheme.colorScheme.surfaceContainerHighest,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    choices: List<CompositionLayoutChoice> = CompositionLayoutChoice.entries,
) {
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cards appear in the order of choices, which defaults to every enum entry, so a caller
        // can pass a subset or reorder them.
        choices.forEach { choice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 76.dp)
                    .background(card, RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) { onChoose(choice) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only AddMedia and Audio get an icon, and all other choices fall through to the
                // diagram.
                when (choice) {
                    CompositionLayoutChoice.AddMedia,
                    CompositionLayoutChoice.Audio -> {
                        // The 84.dp width matches the diagram canvas, so labels line up across
                        // icon and diagram rows.
                        Box(
                            modifier = Modifier.width(84.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            val icon = if (choice == CompositionLayoutChoice.AddMedia) addIcon else audioIcon
                            Image(
                                painter = icon,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                colorFilter = ColorFilter.tint(accent),
                            )
                        }
                    }
                    else -> LayoutDiagram(current, choice, accent)
                }
                Text(choice.label, color = textColor, fontSize = 16.sp)
            }
        }
    }
}

@Composable
private fun LayoutDiagram(
    current: AdjustablePipGrid,
    choice: CompositionLayoutChoice,
    accent: Color,
) {
    // The copy starts as a new grid, and clearing rows before putAll keeps any rows the fresh grid
    // starts with from mixing with the copied ones.
    val sample = AdjustablePipGrid().also { g ->
        g.portrait = current.portrait
        g.leftVisible = current.leftVisible
        g.rightVisible = current.rightVisible
        g.rows.clear()
        g.rows.putAll(current.rows)
        g.tallCenters = current.tallCenters
    }
    // applyTo mutates the copy, so the drawn cells show the layout after this choice is applied to
    // the current state.
    choice.applyTo(sample)
    // At density 1 the canvas is 84x56 px, so a portrait box is 47.04x56 at left 18.48, and a
    // landscape box is 84x40.32 at top 7.84. cells() receives the truncated sizes 47x56 or 84x40.
    Canvas(
        modifier = Modifier.size(84.dp, 56.dp),
        onDraw = {
            val cw = if (sample.portrait) size.width * 0.56f else size.width
            val ch = if (sample.portrait) size.height else size.height * 0.72f
            val left = (size.width - cw) / 2f
            val top = (size.height - ch) / 2f
            val cells = sample.cells(cw.toInt(), ch.toInt())
            val inset = 2f
            cells.values.forEach { r ->
                if (r.width <= inset * 2 || r.height <= inset * 2) return@forEach
                // Each cell is shrunk by 2 px per side to leave gaps between tiles. Cells 4 px or
                // narrower in either direction were skipped just above, since they would get zero
                // or negative size.
                val x = left + r.x + inset
                val y = top + r.y + inset
                val w = r.width - inset * 2
                val h = r.height - inset * 2
                // The 3.dp corner radius is converted to pixels for the current density.
                val radius = 3.dp.toPx()
                drawRoundRect(
                    color = accent,
                    topLeft = Offset(x, y),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(radius, radius),
                )
            }
        },
    )
}
