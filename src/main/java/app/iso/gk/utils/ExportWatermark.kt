/*
 * Stamps a signature into the bottom-right corner of exported photos and videos, unless the pro
 * flag is set, in which case the input is returned unchanged. Both paths size the signature at 28%
 * of the shorter side with a 2.5% margin and build it with signature. Photos are drawn on a
 * mutable copy. For videos, the signature is written to a temporary PNG and overlaid by a command
 * run through EditCommandExport.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.ui.edit.TextCompositionExport
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ExportWatermark {
    fun photo(context: Context, source: Bitmap, pro: Boolean = ProAccess.active): Bitmap {
        if (pro) return source
        // Copies into a mutable ARGB_8888 bitmap so the source is left untouched; checkNotNull
        // turns a failed copy into an exception.
        val result = checkNotNull(source.copy(Bitmap.Config.ARGB_8888, true))
        // Example: a 1080x1920 photo gives a signature 302 wide and 85 tall, with a margin of 27.
        val logo = signature(context, (min(source.width, source.height) * .28f).roundToInt())
        try {
            val margin = (min(source.width, source.height) * .025f).roundToInt()
            Canvas(result).drawBitmap(
                logo,
                (source.width - logo.width - margin).toFloat(),
                (source.height - logo.height - margin).toFloat(),
                Paint(Paint.ANTI_ALIAS_FLAG)
            )
        } finally {
            // The logo is recycled whether or not drawing throws; the result keeps its own pixels.
            logo.recycle()
        }
        return result
    }

    suspend fun video(
        context: Context,
        source: File,
        pro: Boolean = ProAccess.active,
        progress: (Int) -> Unit = {}
    ): File {
        // Pro callers get back the same source File, not a copy.
        if (pro) return source
        return withContext(Dispatchers.IO) {
            val info = MediaMetadataRetriever()
            val width: Int
            val height: Int
            val duration: Long
            try {
                info.setDataSource(source.path)
                // A missing metadata value throws at !!, and the retriever is still released by
                // the finally block.
                width = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
                height = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
                duration = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            } finally {
                info.release()
            }
            val logoFile = File.createTempFile("export-signature-", ".png", context.cacheDir)
            val output = File.createTempFile("watermarked-export-", ".mp4", context.cacheDir)
            try {
                val logo = signature(context, (min(width, height) * .28f).roundToInt())
                try {
                    logoFile.outputStream().use { stream ->
                        check(logo.compress(Bitmap.CompressFormat.PNG, 100, stream))
                    }
                } finally {
                    logo.recycle()
                }
                val margin = (min(width, height) * .025f).roundToInt()
                // The overlay expressions place the logo exactly as photo does, with the audio
                // mapping marked optional by the trailing question mark.
                val command = "-i ${TextCompositionExport.q(source.path)} " +
                    "-i ${TextCompositionExport.q(logoFile.path)} " +
                    "-filter_complex \"[0:v][1:v]overlay=main_w-overlay_w-$margin:" +
                    "main_h-overlay_h-$margin:format=auto,format=yuv420p[v]\" " +
                    "-map \"[v]\" -map 0:a? -c:v libx264 -preset veryfast -crf 12 " +
                    "-c:a copy -metadata:s:v:0 rotate=0 -movflags +faststart -y " +
                    TextCompositionExport.q(output.path)
                check(EditCommandExport.run(command, duration, progress)) {
                    "Could not apply export watermark"
                }
                output
            } catch (e: Exception) {
                output.delete()
                throw e
            } finally {
                logoFile.delete()
            }
        }
    }

    internal fun signature(context: Context, width: Int): Bitmap {
        // Keeps the canvas at least 8 wide and 4 tall. For width 302, the height is 85.
        val w = width.coerceAtLeast(8)
        val height = max(4, (w * .28f).roundToInt())
        val result = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val source = BitmapFactory.decodeResource(context.resources, R.drawable.export_signature_logo)
        var left = source.width
        var top = source.height
        var right = 0
        var bottom = 0
        // Bounding box of the logo's visible pixels
        for (y in 0 until source.height) for (x in 0 until source.width) {
            // Only pixels with alpha above 64 widen the crop box, so faint edges are trimmed
            // before scaling.
            if (android.graphics.Color.alpha(source.getPixel(x, y)) > 64) {
                left = min(left, x)
                top = min(top, y)
                right = max(right, x + 1)
                bottom = max(bottom, y + 1)
            }
        }
        // Example: for height 85, padding is 6.8 and the icon is a 71.4 square.
        val padding = height * .08f
        val iconSize = height - padding * 2
        canvas.drawBitmap(
            source,
            Rect(left, top, right, bottom),
            RectF(padding, padding, padding + iconSize, padding + iconSize),
            paint
        )
        source.recycle()
        paint.color = android.graphics.Color.WHITE
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.textSize = height * .6f
        // Text starts 13% of the height past a square as wide as the full height.
        val textX = height + height * .13f
        val maximumTextWidth = w - textX - padding
        val text = "obvoTo"
        if (paint.measureText(text) > maximumTextWidth) {
            // Scales the size so the measured width exactly fills the space left of the right
            // padding.
            paint.textSize *= maximumTextWidth / paint.measureText(text)
        }
        paint.setShadowLayer(max(1f, height * .045f), 0f, height * .025f, 0xCC000000.toInt())
        // Ascent is negative, so this baseline centres the text vertically in the bitmap.
        val baseline = (height - paint.ascent() - paint.descent()) / 2
        canvas.drawText(text, textX, baseline, paint)
        return result
    }
}
