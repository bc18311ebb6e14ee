/*
 * Draws a circular selection badge on a Canvas. When checked, it shows a primary-colored disc with
 * a white ring and a white check mark; otherwise it shows a translucent disc with a white ring.
 * Passing onCheckedChange turns the canvas into a checkbox-role toggle whose content description
 * is the label; without it the badge is only drawn. Sizes and points are given on a 24-unit grid,
 * scaled to the smaller canvas side, and pointOnBadge places grid coordinates around the canvas
 * center.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.min

@Composable
fun SelectionBadge(
    checked: Boolean,
    primary: Color,
    modifier: Modifier = Modifier,
    label: String = "Select",
    onCheckedChange: ((Boolean) -> Unit)? = null,
    enabled: Boolean = true,
    uncheckedFill: Color = Color(0x40000000),
) {
    // With no callback, neither the toggleable nor the semantics modifier is added, so the badge
    // takes no clicks and exposes no checkbox semantics.
    val interactionModifier = if (onCheckedChange == null) {
        Modifier
    } else {
        Modifier
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
            .semantics {
                this.contentDescription = label
            }
    }

    Canvas(
        modifier = modifier.then(interactionModifier),
    ) {
        // Geometry is designed on a 24x24 grid and scaled to the canvas size.
        val unit = min(size.width, size.height) / 24f
        // For example, a 48x40 canvas gives unit = 40 / 24 ≈ 1.67, so the badge fits the shorter
        // side and is centered on the longer one.
        val center = Offset(size.width / 2f, size.height / 2f)

        if (checked) {
            drawCircle(
                color = primary,
                radius = unit * 10.25f,
                center = center,
            )
            // This ring has the same radius as the fill, so its 1.5-unit stroke straddles the disc
            // edge and reaches out to 11 units.
            drawCircle(
                color = Color.White,
                radius = unit * 10.25f,
                center = center,
                style = Stroke(width = unit * 1.5f),
            )
            // The six grid points outline a thick check mark as one closed polygon, which is
            // filled rather than stroked.
            val path = Path().apply {
                val points = listOf(
                    10.2f to 16.4f,
                    6.0f to 12.2f,
                    7.4f to 10.8f,
                    10.2f to 13.6f,
                    16.6f to 7.2f,
                    18.0f to 8.6f,
                ).map { (x, y) -> pointOnBadge(center, unit, x, y) }
                moveTo(points[0].x, points[0].y)
                points.drop(1).forEach { point -> lineTo(point.x, point.y) }
                close()
            }
            drawPath(path = path, color = Color.White)
        } else {
            drawCircle(
                color = uncheckedFill,
                radius = unit * 11f,
                center = center,
            )
            // A radius of 9.5 with a 2-unit stroke covers 8.5 to 10.5 units, so the ring sits
            // inside the 11-unit unchecked disc.
            drawCircle(
                color = Color.White,
                radius = unit * 9.5f,
                center = center,
                style = Stroke(width = unit * 2f),
            )
        }
    }
}

/**
 * Grid point (12, 12) maps to the canvas center; with unit 2, grid x 18 lands 12 px right of
 * center.
 */
private fun DrawScope.pointOnBadge(center: Offset, unit: Float, x: Float, y: Float): Offset =
    Offset(center.x + (x - 12f) * unit, center.y + (y - 12f) * unit)
