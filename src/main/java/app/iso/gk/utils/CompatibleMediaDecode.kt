package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.io.IOException

/** Decodes small samples of images and video frames for fingerprints and previews. */
object CompatibleMediaDecode {
    /** A sample of an image; width and height are those of the full image. */
    class Image(val width: Int, val height: Int, val bitmap: Bitmap)

    /** Decodes the image so that its longer side is at most [max] pixels. */
    fun image(context: Context, uri: Uri, max: Int): Image {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) throw IOException("Image could not be read")
        // Halves while the result stays at least max on its longer side; the scale below does the rest.
        var sample = 1
        while (maxOf(width, height) / (sample * 2) >= max) sample *= 2
        val decoded = context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("Image could not be decoded")
        return Image(width, height, fit(decoded, max, max))
    }

    /** The frame at [timeUs] fitted into [width] x [height], or null when the decoder gives none. */
    fun video(retriever: MediaMetadataRetriever, timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.getScaledFrameAtTime(timeUs, option, width, height)
        } else {
            retriever.getFrameAtTime(timeUs, option)?.let { fit(it, width, height) }
        }

    // Scales down keeping the aspect ratio; the source is recycled when a new bitmap replaces it.
    private fun fit(source: Bitmap, width: Int, height: Int): Bitmap {
        val scale = minOf(width.toFloat() / source.width, height.toFloat() / source.height)
        if (scale >= 1f) return source
        val scaled = Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true
        )
        if (scaled !== source) source.recycle()
        return scaled
    }
}
