/*
 * A color picker composable that draws a hue and saturation wheel on a canvas above a brightness
 * slider. Taps, drags and slider moves all go through choose, which stores the new wheel state,
 * records the ARGB value it emitted and calls the latest callback. When the caller passes in a
 * color that differs from that recorded value, the effect rebuilds the wheel state from it, so
 * echoes of the picker's own output leave the wheel untouched.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

@Composable
fun AppearanceColorWheel(color: Color, onColor: (Color) -> Unit, compact: Boolean = false) {
    var wheel by remember { mutableStateOf(WheelColor.from(color)) }
    // Lets the effect below recognise the picker's own output when the parent passes it back as
    // color.
    var lastEmitted by remember { mutableIntStateOf(color.toArgb()) }
    // The gesture handlers are keyed on Unit and never restart, so they read the current callback
    // through this state.
    val update by rememberUpdatedState(onColor)
    fun choose(next: WheelColor) { wheel = next; val rgb = next.rgb(); lastEmitted = rgb.toArgb(); update(rgb) }
    // Maps a point on the wheel to hue (angle) and saturation (distance from the center).
    fun choosePoint(position: Offset, center: Offset, radius: Float) {
        // Guards the division below on a zero-size canvas.
        if (radius <= 0f) return
        val point = position - center
        // atan2 returns -180 to 180 degrees, and screen y grows downward: a point straight above
        // the center gives -90, then +360 and %360 give 270. A point to the right gives 0, then
        // 360 % 360 = 0.
        val hue = ((atan2(point.y, point.x) * 180 / PI).toFloat() + 360f) % 360f
        // Corners of the square canvas lie outside the circle; a distance of 150 with radius 120
        // gives 1.25, which is clamped to 1.
        val saturation = (hypot(point.x, point.y) / radius).coerceAtMost(1f)
        choose(wheel.copy(hue = hue, saturation = saturation))
    }
    LaunchedEffect(color) { if (color.toArgb() != lastEmitted) { wheel = WheelColor.from(color, wheel.hue); lastEmitted = color.toArgb() } }
    // The hues run 0, 60, … 300 and then 0 again, so the sweep ends on the color it starts with
    // and has no seam.
    val spectrum = remember(wheel.brightness) { (0..6).map { Color.hsv(it % 6 * 60f, 1f, wheel.brightness) } }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Canvas(
            modifier = Modifier
                .size(240.dp)
                .semantics { contentDescription = "Primary color wheel" }
                .pointerInput(Unit) {
                    detectTapGestures { position ->
                        choosePoint(position, Offset(size.width / 2f, size.height / 2f), minOf(size.width, size.height) / 2f)
                    }
                }
                .pointerInput(Unit) {
                    detectDragGestures { change, _ ->
                        change.consume()
                        // Consuming the change keeps the drag from also reaching an enclosing
                        // scrollable.
                        choosePoint(change.position, Offset(size.width / 2f, size.height / 2f), minOf(size.width, size.height) / 2f)
                    }
                },
        ) {
            val radius = size.minDimension / 2f
            val neutral = Color(wheel.brightness, wheel.brightness, wheel.brightness)
            drawCircle(Brush.sweepGradient(spectrum), radius = radius)
            // A gray at the current brightness fades out toward the rim, so the center looks
            // unsaturated, matching saturation = distance / radius.
            drawCircle(Brush.radialGradient(listOf(neutral, neutral.copy(alpha = 0f)), radius = radius), radius = radius)
            val angle = wheel.hue * PI / 180
            val distance = radius * wheel.saturation
            // Uses the same angle convention as choosePoint, so the marker lands where the user
            // touched.
            val marker = center + Offset(cos(angle).toFloat() * distance, sin(angle).toFloat() * distance)
            drawCircle(color, 10.dp.toPx(), marker)
            // Outlines the marker in black on light colors and white on dark ones.
            val high = color.luminance() > 0.179
            drawCircle(if (high) Color.Black else Color.White, 11.dp.toPx(), marker, style = Stroke(2.dp.toPx()))
        }
    }
    Text("Brightness", style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.labelLarge)
    Slider(
        value = wheel.brightness,
        onValueChange = { choose(wheel.copy(brightness = it)) },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (compact) Modifier.height(36.dp) else Modifier)
            .semantics { contentDescription = "Color brightness" },
    )
}
