/*
 * Renders captions into fixed-size bitmaps for a text overlay. Each distinct text is wrapped once
 * at construction, against a width that leaves out the padding. Width and height are then sized to
 * fit the widest line and the text with the most lines, so every bitmap from one instance has the
 * same size. bitmap() draws a progressive reveal counted in code points, and forTimeline shrinks
 * the font until the box fits.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Word-wrapped text stamp: greedy word wrap, words wider than a line are
 * split one character at a time, and `\n` starts a new paragraph.
 */
class TextArtwork(
    texts: List<String>,
    frameWidth: Int,
    fontSize: Float,
    val color: Int,
    val look: TextLook = TextLook.CLASSIC,
) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = look.typeface()
        textSize = fontSize
    }
    /**
     * Padding grows with the font but never falls below 2 px; for example, a 40 px font gives 8.8
     * px.
     */
    private val padding = max(2f, 0.22f * fontSize)
    /**
     * Padding is truncated to Int here, so a 100 px frame with 8.8 padding wraps at 84 px. The
     * floor of 1 keeps tiny frames from getting a zero width.
     */
    private val maxWidth = max(1, frameWidth - 2 * padding.toInt())

    private fun wrap(text: String): List<String> {
        val lines = mutableListOf<String>()
        for (paragraph in text.split('\n')) {
            var line = ""
            // Runs of whitespace separate words. Leading spaces give an empty first word, which
            // measures 0 and leaves the line empty.
            for (word in paragraph.split(Regex("\\s+"))) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (paint.measureText(candidate) <= maxWidth) {
                    line = candidate
                    continue
                }
                // The pending line is flushed first. A word that fits on its own still passes
                // through the character loop below and ends up whole, because that loop only
                // breaks when the next chunk overflows.
                if (line.isNotEmpty()) {
                    lines += line
                    line = ""
                }
                // A word wider than a whole line is split one character
                // at a time.
                var index = 0
                while (index < word.length) {
                    // The loop steps by code point, so surrogate pairs stay in one chunk.
                    val chars = Character.charCount(word.codePointAt(index))
                    val chunk = word.substring(index, index + chars)
                    // A chunk always goes onto an empty line, so a single glyph wider than
                    // maxWidth gets its own line and the loop still advances.
                    if (line.isNotEmpty() && paint.measureText(line + chunk) > maxWidth) {
                        lines += line
                        line = ""
                    }
                    line += chunk
                    index += chars
                }
            }
            lines += line  // a paragraph always emits at least once
        }
        return lines
    }

    // Wrapped lines for each distinct text, computed once.
    private val lines: Map<String, List<String>> =
        texts.distinct().associateWith(::wrap)

    /**
     * This is the line pitch, and height multiplies it by the line count.
     */
    private val spacing = paint.fontSpacing

    /** Whole-text box, independent of any one sweep position. */
    val width = (lines.values.flatten()
        .maxOfOrNull(paint::measureText) ?: 1f)
        .coerceAtMost(maxWidth.toFloat())
        .plus(2 * padding).roundToInt().coerceAtLeast(2)

    /**
     * The text with the most lines sets the height: 3 lines at 50 px spacing with 8.8 padding give
     * 167.6, which rounds to 168.
     */
    val height = (lines.values.maxOfOrNull { it.size } ?: 1)
        .let { it * spacing + 2 * padding }.roundToInt().coerceAtLeast(2)

    /**
     * Bitmap of [text] with only its first [reveal] code points drawn;
     * a null [text] gives an empty bitmap.
     */
    fun bitmap(text: String?, reveal: Int = Int.MAX_VALUE): Bitmap {
        // The bitmap is always the full box, so frames for different texts line up.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        if (text == null) return bitmap
        val canvas = Canvas(bitmap)
        // The paint is shared, so the color and style set for this plate are replaced below before
        // any text is drawn.
        if (look == TextLook.LABEL) {
            paint.color = 0xCC101114.toInt()
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(
                0f, 0f, width.toFloat(), height.toFloat(), padding, padding, paint,
            )
        }
        var remaining = reveal
        // A text not passed to the constructor is wrapped on the fly, so it still draws but may
        // overflow the box height.
        for ((index, line) in (lines[text] ?: wrap(text)).withIndex()) {
            val count = line.codePointCount(0, line.length)
            // Reveal is spent across lines in order: with reveal 7 and lines of 5 and 4 code
            // points, the first shows 5, the second shows 2, and later lines show none.
            val shown = remaining.coerceIn(0, count)
            val visible = line.substring(0, line.offsetByCodePoints(0, shown))
            remaining = (remaining - count).coerceAtLeast(0)
            // x centers the full line rather than the visible prefix, so revealed text grows left
            // to right without shifting.
            val x = (width - paint.measureText(line)) / 2
            // fontMetrics.top is negative above the baseline.
            val y = padding - paint.fontMetrics.top + spacing * index

            // Shadow settings persist on the shared paint, so they are cleared and set again for
            // every line.
            paint.clearShadowLayer()
            paint.strokeJoin = Paint.Join.ROUND
            when (look) {
                TextLook.SHADOW -> paint.setShadowLayer(
                    padding * 0.55f, padding * 0.3f, padding * 0.4f, Color.BLACK,
                )
                TextLook.NEON -> paint.setShadowLayer(padding * 0.8f, 0f, 0f, color)
                else -> Unit
            }
            // Letter-edge outline with rounded joins.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = max(1f, paint.textSize * 0.035f)
            // The stroke is drawn before the fill so the fill covers its inner half; OUTLINE keeps
            // only this stroke, drawn in the text color.
            paint.color = if (look == TextLook.OUTLINE) color else Color.BLACK
            canvas.drawText(visible, x, y, paint)

            if (look != TextLook.OUTLINE) {
                paint.style = Paint.Style.FILL
                paint.color = color
                canvas.drawText(visible, x, y, paint)
            }
        }
        return bitmap
    }

    companion object {
        /**
         * Artwork for the texts of one timeline, with the font shrunk in
         * 10% steps until it fits [height].
         */
        fun forTimeline(
            timeline: TextTimeline,
            width: Int,
            height: Int,
            fontSize: Float,
            color: Int,
            look: TextLook = TextLook.CLASSIC,
        ): TextArtwork {
            // In word mode the box is sized over every word, so all words share one bitmap size.
            val texts = if (timeline.wordMode) timeline.words() else listOf(timeline.script)
            var size = fontSize
            var artwork = TextArtwork(texts, width, size, color, look)
            // Each try rebuilds and rewraps everything. From 40 the sizes go 36, then 32.4, and so
            // on, stopping once the height fits or the size drops to 1 or below.
            while (artwork.height > height && size > 1f) {
                size *= 0.9f
                artwork = TextArtwork(texts, width, size, color, look)
            }
            return artwork
        }
    }
}
