package app.obvoto.shared.controls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * Draws [source] tinted in a fixed destructive red, ignoring any color filter applied from outside.
 */
@Composable
fun trashPainter(source: Painter): Painter = remember(source) {
    object : Painter() {
        override val intrinsicSize get() = source.intrinsicSize
        /**
         * Returning true reports the outer filter as handled, so a tint from outside, such as an
         * Icon tint, is dropped and the red below always wins.
         */
        override fun applyColorFilter(colorFilter: ColorFilter?): Boolean = true
        override fun DrawScope.onDraw() = with(source) {
            draw(size, colorFilter = ColorFilter.tint(Color(0xFFE53935)))
        }
    }
}
