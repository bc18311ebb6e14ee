/*
 * Applies neighborhood-based image effects in place to a row-major array of packed ARGB pixels.
 * The entry point picks one effect from the preset. For blur, pixelation, Kuwahara and the edge
 * step it turns the amount into a pixel size scaled to the longer image side; vignette, swirl,
 * crosshatch and halftone read the amount as a fraction of the image. Effects that read neighbors
 * they also overwrite first copy the array and sample from the copy. Every effect calls
 * checkCancelled at regular intervals, so a throwing callback stops work partway and leaves the
 * array partly filtered.
 */
package app.obvoto.shared.editor

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Image side at which a scaled amount equals its pixel size; a 960 px side doubles it, so amount 3
 * becomes 6.
 */
private const val ReferenceSide = 480f

internal fun applySpatialPhotoFilter(
    preset: PhotoColorPreset,
    amount: Float,
    pixels: IntArray,
    width: Int,
    height: Int,
    checkCancelled: () -> Unit
) {
    // The longer side drives scaling, so a 1920x1080 image with amount 3 gives 1920*3/480 = 12 px.
    val baseSide = max(width, height)
    when (preset) {
        PhotoColorPreset.Blur -> {
            val radius = scaled(baseSide, amount)
            blur(pixels, width, height, radius, checkCancelled)
        }
        PhotoColorPreset.Vignette -> vignette(
            pixels = pixels,
            width = width,
            height = height,
            end = amount,
            checkCancelled = checkCancelled
        )
        PhotoColorPreset.Pixelation -> {
            val block = scaled(baseSide, amount)
            pixelate(pixels, width, height, block, checkCancelled)
        }
        PhotoColorPreset.Sketch,
        PhotoColorPreset.Toon,
        PhotoColorPreset.Sobel -> {
            // Edge kernels scale a fixed amount of 1, so the neighbor step stays 1 px up to a 719
            // px side and grows beyond it; the amount instead sets Toon's tone levels.
            val step = scaled(baseSide, 1f)
            drawEdges(preset, amount, pixels, width, height, step, checkCancelled)
        }
        // Swirl radius and crosshatch spacing are fractions of the image, so they pass through
        // unscaled.
        PhotoColorPreset.Swirl -> swirl(pixels, width, height, amount, checkCancelled)
        PhotoColorPreset.Crosshatch -> crosshatch(
            pixels = pixels,
            width = width,
            height = height,
            spacing = amount,
            checkCancelled = checkCancelled
        )
        PhotoColorPreset.Halftone -> halftone(pixels, width, height, amount, checkCancelled)
        PhotoColorPreset.Kuwahara -> {
            val radius = scaled(baseSide, amount)
            kuwahara(pixels, width, height, radius, checkCancelled)
        }
        else -> error("Missing spatial photo filter")
    }
}

// Scales a size given for a 480 px image to the actual image side.
private fun scaled(baseSide: Int, amount: Float): Int =
    (baseSide * amount / ReferenceSide).roundToInt().coerceAtLeast(1)

/**
 * Channel accessors for packed ARGB; alpha uses ushr so a set top bit never yields a negative
 * value.
 */
private fun Int.red(): Int = shr(16) and 0xff
private fun Int.green(): Int = shr(8) and 0xff
private fun Int.blue(): Int = and(0xff)
private fun Int.alpha(): Int = ushr(24)

/**
 * Builds RGB with zero alpha, and callers OR alpha in themselves; inputs outside 0..255 would
 * spill into neighboring channels.
 */
private fun rgb(red: Int, green: Int, blue: Int): Int =
    (red shl 16) or (green shl 8) or blue

private fun gray(value: Int): Int = rgb(value, value, value)

/**
 * Weighted brightness from 0 for black to 1 for white.
 */
private fun luminance(pixel: Int): Float =
    (pixel.red() * 0.2125f + pixel.green() * 0.7154f + pixel.blue() * 0.0721f) / 255f

private fun blur(
    pixels: IntArray,
    width: Int,
    height: Int,
    radius: Int,
    checkCancelled: () -> Unit
) {
    // Holds the horizontal result, which the vertical pass reads and writes back into pixels,
    // giving a square box of side 2*radius+1.
    val temporary = IntArray(pixels.size)
    // Rows: height lines of width pixels, consecutive in memory.
    blurLines(pixels, temporary, height, width, width, 1, radius, checkCancelled)
    // Columns: width lines of height pixels, one row apart.
    blurLines(temporary, pixels, width, height, 1, width, radius, checkCancelled)
}

// One pass of an alpha-weighted sliding box blur along rows or columns.
private fun blurLines(
    source: IntArray,
    destination: IntArray,
    lines: Int,
    length: Int,
    lineStride: Int,
    pixelStride: Int,
    requestedRadius: Int,
    checkCancelled: () -> Unit
) {
    // Caps the radius, and size is the capped window width that the alpha average divides by.
    val radius = requestedRadius.coerceAtMost(length - 1)
    val size = radius * 2 + 1
    repeat(lines) { line ->
        if (line % 16 == 0) checkCancelled()
        val offset = line * lineStride
        // Running sums of alpha and alpha-weighted red, green and blue; Long keeps wide windows
        // from overflowing.
        val sum = LongArray(4)
        // Adds a pixel, or removes it with sign -1; weighting color by alpha means fully
        // transparent pixels add no color.
        fun add(pixel: Int, sign: Int) {
            val alpha = pixel.alpha() * sign
            sum[0] += alpha
            sum[1] += pixel.red() * alpha
            sum[2] += pixel.green() * alpha
            sum[3] += pixel.blue() * alpha
        }
        // Positions past either end clamp, so edges repeat the border pixel.
        fun sample(position: Int): Int =
            source[position.coerceIn(0, length - 1) * pixelStride + offset]
        // Primes the window centered on position 0.
        for (index in -radius..radius) add(sample(index), 1)
        for (index in 0 until length) {
            // Rounded mean alpha over the full window; alphas 255, 255 and 0 with radius 1 give
            // (510+1)/3 = 170.
            val alpha = ((sum[0] + size / 2) / size).toInt()
            destination[index * pixelStride + offset] =
                if (alpha == 0 || sum[0] == 0L) {
                    0
                } else {
                    // Alpha-weighted rounded mean color, which stays within 0..255.
                    val red = ((sum[1] + sum[0] / 2) / sum[0]).toInt()
                    val green = ((sum[2] + sum[0] / 2) / sum[0]).toInt()
                    val blue = ((sum[3] + sum[0] / 2) / sum[0]).toInt()
                    rgb(red, green, blue) or (alpha shl 24)
                }
            // Slides the window from index-radius..index+radius to one step right.
            add(sample(index - radius), -1)
            add(sample(index + radius + 1), 1)
        }
    }
}

private fun vignette(
    pixels: IntArray,
    width: Int,
    height: Int,
    end: Float,
    checkCancelled: () -> Unit
) {
    // The fade band is 0.75 wide in distance from the center; end 0.9 starts it at 0.15.
    val start = end - 0.75f
    for (y in 0 until height) {
        checkCancelled()
        // Offsets run -0.5..0.5 per axis, normalized separately, so on non-square images the fade
        // is an ellipse.
        val relativeY = (y + 0.5f) / height - 0.5f
        for (x in 0 until width) {
            val relativeX = (x + 0.5f) / width - 0.5f
            val radius = kotlin.math.sqrt(
                relativeX * relativeX + relativeY * relativeY
            )
            val progress = ((radius - start) / (end - start)).coerceIn(0f, 1f)
            // Smoothstep ease; end 0.9 and distance 0.525 give progress 0.5 and light 0.5, while
            // corners sit near 0.707.
            val light = 1f - progress * progress * (3f - 2f * progress)
            val index = y * width + x
            val pixel = pixels[index]
            // Only color darkens; the alpha byte is kept.
            pixels[index] = pixel and 0xff000000.toInt() or rgb(
                (pixel.red() * light).roundToInt(),
                (pixel.green() * light).roundToInt(),
                (pixel.blue() * light).roundToInt()
            )
        }
    }
}

private fun pixelate(
    pixels: IntArray,
    width: Int,
    height: Int,
    block: Int,
    checkCancelled: () -> Unit
) {
    // Blocks tile from the top-left, and blocks on the right and bottom may be narrower.
    for (top in 0 until height step block) {
        checkCancelled()
        val bottom = (top + block).coerceAtMost(height)
        for (left in 0 until width step block) {
            val right = (left + block).coerceAtMost(width)
            // Takes the block's top-left pixel, alpha included, rather than an average; earlier
            // fills never touch it because they cover only their own blocks.
            val color = pixels[top * width + left]
            for (y in top until bottom) {
                pixels.fill(
                    color,
                    y * width + left,
                    y * width + right
                )
            }
        }
    }
}

// Sobel operator on the red channel, rendered as sketch, toon or direction-coded edges.
private fun drawEdges(
    preset: PhotoColorPreset,
    amount: Float,
    pixels: IntArray,
    width: Int,
    height: Int,
    step: Int,
    checkCancelled: () -> Unit
) {
    // Neighbors must come from unmodified values, since pixels are overwritten row by row.
    val source = pixels.copyOf()
    val levels = amount.coerceAtLeast(1f)
    // Toon posterization table; levels 4 maps 100 to round(100*4/255) = 2, then 2*255/4 = 127.5,
    // which rounds to 128.
    val tone = IntArray(256) { value ->
        ((value * levels / 255f).roundToInt() * 255f / levels).roundToInt()
    }
    for (y in 0 until height) {
        checkCancelled()
        // Neighbor rows lie step pixels away and clamp at the image edges, so border pixels partly
        // compare with themselves.
        val previous = (y - step).coerceAtLeast(0) * width
        val center = y * width
        val next = (y + step).coerceAtMost(height - 1) * width
        for (x in 0 until width) {
            val left = (x - step).coerceAtLeast(0)
            val right = (x + step).coerceAtMost(width - 1)
            val topLeft = source[previous + left].red()
            val top = source[previous + x].red()
            val topRight = source[previous + right].red()
            val centerLeft = source[center + left].red()
            val centerRight = source[center + right].red()
            val bottomLeft = source[next + left].red()
            val bottom = source[next + x].red()
            val bottomRight = source[next + right].red()
            // Each Sobel component spans -1020..1020, so the magnitude can exceed 255.
            val horizontal =
                topRight + centerRight * 2 + bottomRight -
                    topLeft - centerLeft * 2 - bottomLeft
            val vertical =
                bottomLeft + bottom * 2 + bottomRight -
                    topLeft - top * 2 - topRight
            val edge = kotlin.math.sqrt(
                (horizontal * horizontal + vertical * vertical).toFloat()
            )
            val original = source[center + x]
            val color = when (preset) {
                // Dark strokes on white; strong edges clamp at black.
                PhotoColorPreset.Sketch -> gray((255f - edge).roundToInt().coerceAtLeast(0))
                PhotoColorPreset.Toon -> {
                    // Edges of magnitude 51 or more become black outlines, and the rest is
                    // posterized.
                    if (edge >= 51f) 0
                    else rgb(
                        tone[original.red()],
                        tone[original.green()],
                        tone[original.blue()]
                    )
                }
                else -> {
                    // Maps the gradient component to 0, 128 or 255 by its sign.
                    fun direction(value: Int): Int {
                        // A zero magnitude leaves unit at 0, which maps to 128; otherwise
                        // components small relative to the magnitude also give 128.
                        val unit = if (edge == 0f) 0f else value / edge
                        return when {
                            kotlin.math.abs(unit) < 0.382684f -> 128
                            unit < 0f -> 0
                            else -> 255
                        }
                    }
                    // Red carries the magnitude capped at 255, and green and blue carry the x and
                    // y direction.
                    rgb(
                        edge.roundToInt().coerceAtMost(255),
                        direction(horizontal),
                        direction(vertical)
                    )
                }
            }
            // Keeps the original alpha; color supplies only RGB.
            pixels[center + x] = original and 0xff000000.toInt() or color
        }
    }
}

private fun swirl(
    pixels: IntArray,
    width: Int,
    height: Int,
    radius: Float,
    checkCancelled: () -> Unit
) {
    // Reads from a copy because rotated sample positions land on pixels already rewritten.
    val source = pixels.copyOf()
    for (y in 0 until height) {
        checkCancelled()
        val relativeY = (y + 0.5f) / height - 0.5f
        for (x in 0 until width) {
            val relativeX = (x + 0.5f) / width - 0.5f
            val distance = kotlin.math.sqrt(
                relativeX * relativeX + relativeY * relativeY
            )
            // Pixels at or beyond the normalized radius keep their color.
            if (distance >= radius) continue
            val distribution = 1f - distance / radius
            // Rotation grows toward the center; radius 0.5 and distance 0.25 give distribution 0.5
            // and angle 0.25*0.5*4 = 0.5 radians.
            val angle = distribution * distribution * radius * 4f
            val cosine = cos(angle)
            val sine = sin(angle)
            // Inverse mapping rotates the offset back into pixel coordinates, truncating and
            // clamping into the image.
            val sourceX = (
                (relativeX * cosine - relativeY * sine + 0.5f) * width
                ).toInt().coerceIn(0, width - 1)
            val sourceY = (
                (relativeX * sine + relativeY * cosine + 0.5f) * height
                ).toInt().coerceIn(0, height - 1)
            pixels[y * width + x] = source[sourceY * width + sourceX]
        }
    }
}

private fun crosshatchLine(spacing: Float, position: Float): Boolean {
    // Position modulo spacing; floor keeps the result in 0..spacing even for negative positions
    // such as u - v.
    val line = position - floor(position / spacing) * spacing
    // Marks a band 0.003 wide, in normalized units, just past each multiple of spacing.
    return line <= 0.003f
}

private fun crosshatch(
    pixels: IntArray,
    width: Int,
    height: Int,
    spacing: Float,
    checkCancelled: () -> Unit
) {
    for (y in 0 until height) {
        checkCancelled()
        val v = (y + 0.5f) / height
        for (x in 0 until width) {
            val u = (x + 0.5f) / width
            val index = y * width + x
            val light = luminance(pixels[index])
            // Darker pixels collect more layers: one diagonal family below pure white, the other
            // below 0.75, and copies offset by half a spacing below 0.5 and 0.3.
            val ink = light < 1f && crosshatchLine(spacing, u + v) ||
                light < 0.75f && crosshatchLine(spacing, u - v) ||
                light < 0.5f &&
                crosshatchLine(spacing, u + v - spacing / 2f) ||
                light < 0.3f &&
                crosshatchLine(spacing, u - v - spacing / 2f)
            // Output is black ink or white, keeping alpha.
            pixels[index] =
                pixels[index] and 0xff000000.toInt() or if (ink) 0 else 0x00ffffff
        }
    }
}

private fun halftone(
    pixels: IntArray,
    width: Int,
    height: Int,
    amount: Float,
    checkCancelled: () -> Unit
) {
    // The cell size is a fraction of the width; width 1000 and amount 0.02 give 20 px cells.
    val block = (width * amount).roundToInt().coerceAtLeast(1)
    for (top in 0 until height step block) {
        checkCancelled()
        val bottom = (top + block).coerceAtMost(height)
        for (left in 0 until width step block) {
            val right = (left + block).coerceAtMost(width)
            // The dot center uses the full block even for clipped edge cells, so those dots may be
            // cut off.
            val centerX = left + block / 2f
            val centerY = top + block / 2f
            // Samples only the pixel at the cell center, clamped into the image; it is read before
            // this cell is written, and other cells never write there.
            val brightness = luminance(
                pixels[centerY.toInt().coerceAtMost(height - 1) * width +
                    centerX.toInt().coerceAtMost(width - 1)]
            )
            // Darker samples give larger dots; block 10 and brightness 0.2 give radius 4, and
            // white gives no dot.
            val radius = (1f - brightness) * block / 2f
            for (y in top until bottom) {
                for (x in left until right) {
                    val dx = x + 0.5f - centerX
                    val dy = y + 0.5f - centerY
                    val index = y * width + x
                    pixels[index] = pixels[index] and 0xff000000.toInt() or
                        if (dx * dx + dy * dy < radius * radius) 0 else 0x00ffffff
                }
            }
        }
    }
}

// Kuwahara filter using running column sums of r, g, b and squared intensity.
private fun kuwahara(
    pixels: IntArray,
    width: Int,
    height: Int,
    radius: Int,
    checkCancelled: () -> Unit
) {
    // Sums read from the copy, so outputs never feed back into later windows.
    val source = pixels.copyOf()
    // Per column, these hold sums of red, green and blue plus summed squares: topSums over rows
    // y-radius..y and bottomSums over rows y..y+radius.
    val topSums = LongArray(width * 4)
    val bottomSums = LongArray(width * 4)
    // Quadrants 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left, each a
    // (radius+1)-square sharing the center pixel.
    val regions = Array(4) { LongArray(4) }
    // Pixels per quadrant, counting clamped border repeats; radius 1 gives 4.
    val count = (radius + 1L) * (radius + 1L)
    fun addRow(columns: LongArray, y: Int, sign: Int) {
        val row = y.coerceIn(0, height - 1) * width
        for (x in 0 until width) {
            val pixel = source[row + x]
            val red = pixel.red()
            val green = pixel.green()
            val blue = pixel.blue()
            val offset = x * 4
            columns[offset] += red.toLong() * sign
            columns[offset + 1] += green.toLong() * sign
            columns[offset + 2] += blue.toLong() * sign
            columns[offset + 3] += (red * red + green * green + blue * blue).toLong() * sign
        }
    }
    fun addColumn(window: LongArray, columns: LongArray, x: Int, sign: Int) {
        val offset = x.coerceIn(0, width - 1) * 4
        for (index in window.indices) {
            window[index] += columns[offset + index] * sign
        }
    }
    // Primes the column sums for row 0 with clamped rows -radius..0 and 0..radius.
    for (y in 0..radius) {
        addRow(topSums, -y, 1)
        addRow(bottomSums, y, 1)
    }
    for (y in 0 until height) {
        checkCancelled()
        // Quadrants restart each row from columns around x = 0, since the column sums have
        // changed.
        regions.forEach { it.fill(0L) }
        for (x in 0..radius) {
            addColumn(regions[0], topSums, -x, 1)
            addColumn(regions[1], topSums, x, 1)
            addColumn(regions[2], bottomSums, x, 1)
            addColumn(regions[3], bottomSums, -x, 1)
        }
        val row = y * width
        for (x in 0 until width) {
            // Picks the quadrant with the least spread: count times the summed squares, minus the
            // squared channel sums, equals count squared times the summed variances, so no
            // division is needed. Ties go to the lower index.
            val best = regions.minBy { region ->
                region[3] * count -
                    region[0] * region[0] -
                    region[1] * region[1] -
                    region[2] * region[2]
            }
            val red = ((best[0] + count / 2) / count).toInt()
            val green = ((best[1] + count / 2) / count).toInt()
            val blue = ((best[2] + count / 2) / count).toInt()
            pixels[row + x] = source[row + x] and 0xff000000.toInt() or rgb(red, green, blue)
            // Slides each quadrant one column right: left quadrants drop x-radius and add x+1, and
            // right quadrants drop x and add x+radius+1.
            addColumn(regions[0], topSums, x - radius, -1)
            addColumn(regions[0], topSums, x + 1, 1)
            addColumn(regions[1], topSums, x, -1)
            addColumn(regions[1], topSums, x + radius + 1, 1)
            addColumn(regions[2], bottomSums, x, -1)
            addColumn(regions[2], bottomSums, x + radius + 1, 1)
            addColumn(regions[3], bottomSums, x - radius, -1)
            addColumn(regions[3], bottomSums, x + 1, 1)
        }
        // Shifts both column-sum bands one row down for the next y.
        addRow(topSums, y - radius, -1)
        addRow(topSums, y + 1, 1)
        addRow(bottomSums, y, -1)
        addRow(bottomSums, y + radius + 1, 1)
    }
}
