/*
 * Sizes a canvas that holds both the base frame and the overlay at (x, y), which may be negative,
 * then emits the FFmpeg filter graph that pads the base and overlays the second input.
 */
package app.iso.gk.ui.edit

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Materialises a composition canvas large enough for both frames by padding
 * the base, then overlays the source at its offset.
 */
internal data class PipComposition(
    val baseWidth: Int,
    val baseHeight: Int,
    val overlayWidth: Int,
    val overlayHeight: Int,
    val x: Int,
    val y: Int,
) {
    val left = min(0, x)
    val top = min(0, y)
    /**
     * Rounded up to an even size: with base 1081 and x 0, the result is 1082.
     */
    val width = (max(baseWidth, x + overlayWidth) - left + 1) / 2 * 2
    val height = (max(baseHeight, y + overlayHeight) - top + 1) / 2 * 2
    val baseX = -left
    val baseY = -top
    val overlayX = x - left
    val overlayY = y - top

    /**
     * Formats the duration in seconds with three decimals and US locale; shortest=1 stops output
     * at the shorter input.
     */
    fun graph(durationMs: Long): String {
        val duration = String.format(Locale.US, "%.3f", durationMs / 1000.0)
        return "[0:v]setsar=1,setpts=PTS-STARTPTS,scale=$baseWidth:$baseHeight," +
            "pad=$width:$height:$baseX:$baseY:black[b];" +
            "[1:v]setsar=1,setpts=PTS-STARTPTS,scale=$overlayWidth:$overlayHeight[o];" +
            "[b][o]overlay=$overlayX:$overlayY:shortest=1," +
            "trim=duration=$duration,format=yuv420p[v]"
    }
}
