/*
 * Builds FFmpeg filter-graph strings for the editor without keeping any state. graph clamps the
 * value to the control's range, turns it into fixed decimal text with formatFloat, and picks an
 * expression per type. Most types are wrapped by rgb into a geq filter over planar RGB, and luma
 * and gray supply the shared luminance and grayscale pieces. kuwahara instead builds a branched
 * graph from split, per-quadrant geq passes and hstack.
 */
package app.iso.gk.utils

import app.obvoto.shared.screens.EditorFilterRange
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * FFmpeg filter graphs for the video editor, one `-vf` chain per [FilterType].
 */
object VideoFilters {

    /** Value range of the control for [type], taken from [FilterAdjustments]. */
    fun control(type: FilterType): EditorFilterRange? = FilterAdjustments.control(type)

    /** Fixed six-decimal formatting, independent of locale and scientific notation. */
    private fun formatFloat(v: Float): String {
        // NaN and infinity throw here, so they never reach the filter text.
        require(v.isFinite())
        // Works on the magnitude in millionths so the sign is written only once: -1.5 gives micros
        // 1500000, whole 1, fraction "500000", and the result is "-1.500000".
        val micros = (abs(v.toDouble()) * 1_000_000L).roundToLong()
        val whole = micros / 1_000_000L
        val fraction = (micros % 1_000_000L).toString().padStart(6, '0')
        return "${if (v < 0) "-" else ""}$whole.$fraction"
    }

    /** Converts to planar RGB and applies [f]'s per-channel expression, clipped to 0..255. */
    private fun rgb(f: (String) -> String) =
        "format=gbrp,geq=" + listOf("r", "g", "b").joinToString(":") { "$it='clip(${f(it)},0,255)'" }

    /** A grayscale RGB graph from a per-pixel gray expression. */
    private fun gray(e: String) = rgb { e }

    /** Luma of the pixel at the coordinate expressions [x], [y]. */
    private fun luma(x: String = "X", y: String = "Y") =
        "(0.2125*r($x,$y)+0.7154*g($x,$y)+0.0721*b($x,$y))"

    /**
     * Returns an FFmpeg filter graph for [type], clamping [value] to the control's range where one exists.
     */
    fun graph(type: FilterType, value: Float = control(type)?.initial ?: 0f, color: Int = 0x50FF0000): String {
        // If control returns null, value passes through unchanged.
        val effectiveValue = control(type)?.let { value.coerceIn(it.min, it.max) } ?: value
        val v = formatFloat(effectiveValue)
        val lum = luma()
        // Sobel kernels read only the red channel, and gradient is their magnitude; SKETCH, TOON
        // and SOBE reuse it.
        val gx = "(-r(X-1,Y+1)-2*r(X-1,Y)-r(X-1,Y-1)+r(X+1,Y+1)+2*r(X+1,Y)+r(X+1,Y-1))"
        val gy = "(-r(X-1,Y-1)-2*r(X,Y-1)-r(X+1,Y-1)+r(X-1,Y+1)+2*r(X,Y+1)+r(X+1,Y+1))"
        val gradient = "sqrt($gx*$gx+$gy*$gy)"
        return when (type) {
            FilterType.NONE -> "null"
            // v is a fraction of full scale, so 0.1 adds 25.5 to every channel before clipping.
            FilterType.BRIGHTNESS -> rgb { "$it(X,Y)+255*$v" }
            // Scales each channel's distance from mid-gray 127.5, so 1 leaves the pixel unchanged.
            FilterType.CONTRAST -> rgb { "($it(X,Y)-127.5)*$v+127.5" }
            // Interpolates between luma and the channel: 0 gives gray, 1 the original, and above 1
            // more saturation.
            FilterType.SATURATION -> rgb { "$lum+($it(X,Y)-$lum)*$v" }
            FilterType.GAMMA -> rgb { "255*pow($it(X,Y)/255,$v)" }
            FilterType.GRAY -> gray(lum)
            FilterType.INVERT -> rgb { "255-$it(X,Y)" }
            // Mixes in a fixed 80/255 share of the tint byte; the top byte of color is not read,
            // so the default gives red 255, green 0, blue 0.
            FilterType.COLOR -> rgb { ch ->
                val channel = if (ch == "r") 16 else if (ch == "g") 8 else 0
                val tintValue = (color ushr channel) and 0xFF
                "$ch(X,Y)*(1-80/255)+$tintValue*80/255"
            }
            // Clamps to 5..25 itself and scales by 0.4, so sigma ranges 2..10.
            FilterType.BLUR -> "gblur=sigma=${formatFloat(value.coerceIn(5f, 25f) * 0.4f)}:steps=3"
            // Each pixel becomes white where luma/255 >= v and black otherwise.
            FilterType.LUMINANCE -> gray("255*gte($lum/255,$v)")
            FilterType.FALSE_COLOR -> rgb { ch ->
                if (ch == "r") "$lum*$v" else if (ch == "g") "0" else "(255-$lum)*$v/2"
            }
            FilterType.SEPIA -> rgb { ch ->
                val sepiaValue = if (ch == "r") "(.3588*r(X,Y)+.7044*g(X,Y)+.1368*b(X,Y))"
                else if (ch == "g") "(.299*r(X,Y)+.587*g(X,Y)+.114*b(X,Y))"
                else "(.2392*r(X,Y)+.4696*g(X,Y)+.0912*b(X,Y))"
                "$ch(X,Y)*(1-$v)+$sepiaValue*$v"
            }
            // t is the distance from the centre, shifted by v-0.75 and clipped to 0..1; brightness
            // is multiplied by 1-t²(3-2t). With v=0.75, the centre stays unchanged and a corner
            // (distance about 0.707) goes to t≈0.94, nearly black.
            FilterType.VIGNETTE -> rgb { ch ->
                "st(0,clip((hypot(X/W-.5,Y/H-.5)-($v-.75))/.75,0,1));" +
                    "$ch(X,Y)*(1-ld(0)*ld(0)*(3-2*ld(0)))"
            }
            // v is the block size in pixels, and each block samples its top-left pixel.
            FilterType.PIXELATION -> rgb { ch ->
                "$ch($v*floor(X/$v),$v*floor(Y/$v))"
            }
            // Within radius v the angle is 4v·((v-d)/v)², and outside it is zero; each pixel
            // samples the source rotated by that angle about the centre.
            FilterType.SWIRL -> rgb { ch ->
                "st(0,hypot(X/W-.5,Y/H-.5));" +
                    "st(1,if(lt(ld(0),$v),pow(($v-ld(0))/$v,2)*$v*4,0));" +
                    "$ch((cos(ld(1))*(X/W-.5)-sin(ld(1))*(Y/H-.5)+.5)*W," +
                    "(sin(ld(1))*(X/W-.5)+cos(ld(1))*(Y/H-.5)+.5)*H)"
            }
            // Converts to YIQ, rotates the I/Q chroma by v degrees, and converts back with luma
            // unchanged.
            FilterType.HUE -> rgb { ch ->
                "st(0,.595716*r(X,Y)-.274453*g(X,Y)-.321263*b(X,Y));" +
                    "st(1,.211456*r(X,Y)-.522591*g(X,Y)+.31135*b(X,Y));" +
                    "st(2,atan2(ld(1),ld(0))-$v*PI/180);st(3,hypot(ld(0),ld(1)));" +
                    "st(1,ld(3)*cos(ld(2)));st(2,ld(3)*sin(ld(2)));" +
                    ".299*r(X,Y)+.587*g(X,Y)+.114*b(X,Y)+" +
                    if (ch == "r") ".9563*ld(1)+.6210*ld(2)" else if (ch == "g") "-.2721*ld(1)-.6474*ld(2)" else "-1.1070*ld(1)+1.7046*ld(2)"
            }
            FilterType.WHITE_BALANCE -> rgb { ch ->
                val warm = if (ch == "r") .93 else if (ch == "g") .54 else 0.0
                // value is read around 5000: below it scales by 0.0004 (4000 → -0.4), and above it
                // by 0.00006 (6500 → 0.09).
                val amount = formatFloat(if (value < 5_000f) (value - 5_000f) * .0004f else (value - 5_000f) * .00006f)
                "st(0,$ch(X,Y)/255);255*(ld(0)*(1-$amount)+if(lt(ld(0),.5),2*ld(0)*$warm,1-2*(1-ld(0))*(1-$warm))*$amount)"
            }
            // Up to four diagonal line families, each drawn only below a lower luma threshold;
            // pixels within 0.003 of a line turn black, and v is the line spacing in frame
            // fractions.
            FilterType.CROSSHATCH -> gray(
                "255*not(lt($lum,255)*lte(mod(X/W+Y/H,$v),.003)+" +
                    "lt($lum,191.25)*lte(mod(X/W-Y/H,$v),.003)+" +
                    "lt($lum,127.5)*lte(mod(X/W+Y/H-$v/2,$v),.003)+" +
                    "lt($lum,76.5)*lte(mod(X/W-Y/H-$v/2,$v),.003))"
            )
            FilterType.HALFTONE -> {
                // Cells are v*W wide in both directions, and cx, cy are the cell centre; the dot
                // radius grows with the darkness of the centre pixel.
                val cx = "(X-mod(X,$v*W)+.5*$v*W)"
                val cy = "(Y-mod(Y,$v*W)+.5*$v*W)"
                gray("255*gt(hypot(X-$cx,Y-$cy),$v*W*.5*(1-${luma(cx, cy)}/255))")
            }
            // The channel mixer first grays the image so the red-only gradient follows luma, then
            // edges are drawn dark on white.
            FilterType.SKETCH -> "colorchannelmixer=.2125:.7154:.0721:0:.2125:.7154:.0721:0:.2125:.7154:.0721," +
                gray("255-$gradient")
            // Posterizes to v levels and blacks out pixels whose gradient is 51 or more.
            FilterType.TOON -> rgb { ch ->
                "floor($ch(X,Y)/255*$v+.5)*255/$v*lt($gradient,51)"
            }
            // Red carries the gradient magnitude; green and blue round each direction component to
            // 0, 127.5 or 255.
            FilterType.SOBE -> rgb { ch ->
                if (ch == "r") gradient else {
                    val component = if (ch == "g") gx else gy
                    "127.5*(1+sgn($component)*floor(abs($component)/max($gradient,.00001)+.617316))"
                }
            }
            FilterType.KUWAHARA -> kuwahara(value.toInt().coerceIn(1, 15))
        }
    }

    /**
     * Kuwahara: four quadrant passes compute box means from geq's integral sums, then the
     * quadrant with the lowest variance (stored in alpha) is picked per pixel.
     */
    private fun kuwahara(radius: Int): String {
        val boundedRadius = radius.coerceIn(1, 15)
        // Scales the radius to the frame relative to 768x1024, with a minimum of one pixel.
        val rx = "max(1,round($boundedRadius*W/768))"
        val ry = "max(1,round($boundedRadius*H/1024))"
        val quadrants = listOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1)
        val quadrantGraphs = quadrants.mapIndexed { index, (xSign, ySign) ->
            val xStart = if (xSign < 0) "max(0,X-$rx)" else "X"
            val xEnd = if (xSign < 0) "X" else "min(W-1,X+$rx)"
            val yStart = if (ySign < 0) "max(0,Y-$ry)" else "Y"
            val yEnd = if (ySign < 0) "Y" else "min(H-1,Y+$ry)"
            // Box sums come from geq's running-sum functions by inclusion–exclusion, divided by
            // the pixel count of the box.
            val count = "(($xEnd-$xStart+1)*($yEnd-$yStart+1))"
            fun sum(ch: String) = "((" +
                "${ch}sum($xEnd,$yEnd)" +
                "-if(gt($xStart,0),${ch}sum($xStart-1,$yEnd),0)" +
                "-if(gt($yStart,0),${ch}sum($xEnd,$yStart-1),0)" +
                "+if(gt($xStart,0)*gt($yStart,0),${ch}sum($xStart-1,$yStart-1),0)" +
                ")/$count)"
            fun mean(ch: String) = sum(ch)
            val alpha = sum("alpha")
            // Variance is the mean of squares held in alpha minus the squared colour means, on the
            // same 3*65535 scale.
            val variance = "abs($alpha-(${mean("r")}*${mean("r")}+${mean("g")}*${mean("g")}+${mean("b")}*${mean("b")})/(3*65535))"
            "[q$index]geq=r='${mean("r")}':g='${mean("g")}':b='${mean("b")}':a='$variance'[s$index]"
        }
        // The stacked frame holds the four quadrant results as quarters. For the left quarter,
        // this picks the quarter with the lowest alpha and reads its channel; the rest is zeroed
        // and cropped away.
        fun choose(channel: String): String {
            val selectedQuadrant = (1..3).joinToString(";") { index ->
                "st(2,alpha(X+$index*W/4,Y));if(lt(ld(2),ld(0)),st(0,ld(2));st(1,$index))"
            }
            val selected = "st(0,alpha(X,Y));st(1,0);$selectedQuadrant"
            return "if(lt(X,W/4)," +
                "$selected;$channel(X+ld(1)*W/4,Y),0)"
        }
        // The first pass stores each pixel's mean square in 16-bit alpha so quadrant sums of it
        // are available.
        return "format=gbrap16le,geq=r='r(X,Y)':g='g(X,Y)':b='b(X,Y)':" +
            "a='(r(X,Y)*r(X,Y)+g(X,Y)*g(X,Y)+b(X,Y)*b(X,Y))/(3*65535)'," +
            "split=4[q0][q1][q2][q3];" +
            quadrantGraphs.joinToString(";") +
            ";[s0][s1][s2][s3]hstack=inputs=4,geq=r='${choose("r")}':g='${choose("g")}'" +
            ":b='${choose("b")}':a='65535',crop=iw/4:ih:0:0,format=gbrp"
    }
}
