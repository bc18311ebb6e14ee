/*
 * Turns an image or video entry into a one-line text estimate of visual detail, worked out on the
 * IO dispatcher. An image is scored from one bitmap, and a video from frames at three points whose
 * scores are averaged. Any failure or missing result gives the manual review message, while
 * cancellation is passed on.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.sqrt

object DuplicateQualitySamples {
    suspend fun inspect(
        context: Context,
        entry: DuplicateFinderViewModel.Entry
    ): String = withContext(Dispatchers.IO) {
        if (!entry.media.isImage && !entry.media.isVideo) {
            return@withContext "No visual quality estimate for this file type"
        }
        // Captured so the decode lambdas can throw CancellationException once this coroutine is
        // cancelled.
        val coroutine = coroutineContext
        try {
            val score = DecoderResources.decode(checkCancelled = { coroutine.ensureActive() }) {
                // A missing uri makes the block yield null, which leads to the could-not-sample
                // message below.
                val uri = entry.media.uri ?: return@decode null
                if (entry.media.isImage) {
                    val bitmap = CompatibleMediaDecode.image(context, uri, 128).bitmap
                    try {
                        detail(bitmap)
                    } finally {
                        bitmap.recycle()
                    }
                } else {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(context, uri)
                        // The metadata duration is in milliseconds; entry.media.duration is used
                        // when the key is absent or unparsable.
                        val duration =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLongOrNull()
                                ?: entry.media.duration
                        // Sample frames at a quarter, half and three quarters of the duration (in microseconds).
                        listOf(0.25, 0.5, 0.75).mapNotNull { fraction ->
                            coroutine.ensureActive()
                            // For 8000 ms, frames are requested at 2,000,000, 4,000,000 and
                            // 6,000,000 microseconds; null frames are dropped, and if all are
                            // dropped the score is null.
                            CompatibleMediaDecode.video(
                                retriever,
                                (1000 * duration * fraction).toLong(),
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                128,
                                128
                            )?.let { bitmap ->
                                try {
                                    detail(bitmap)
                                } finally {
                                    bitmap.recycle()
                                }
                            }
                        }.takeIf { it.isNotEmpty() }?.average()
                    } finally {
                        retriever.release()
                    }
                }
            }
            // Locale.ROOT keeps the dot decimal separator, so 12.345 shows as 12.3 on any device.
            score?.let {
                "Sample detail: ${String.format(Locale.ROOT, "%.1f", it)} · " +
                    "higher may also mean noise/sharpening; compare visually"
            } ?: "Could not sample · review manually"
        } catch (error: CancellationException) {
            // Rethrown so cancellation propagates instead of being turned into a message by the
            // catch below.
            throw error
        } catch (_: Exception) { "Could not sample · review manually" }
    }

    // Standard deviation of the Laplacian over pixel luminance; higher means more fine detail.
    private fun detail(bitmap: Bitmap): Double {
        val width = bitmap.width
        val height = bitmap.height
        // Needs at least one interior pixel, which also keeps count above zero for the division
        // below.
        if (width < 3 || height < 3) return 0.0
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        fun luminance(index: Int): Double {
            val color = pixels[index]
            // Weighted luma from the red, green and blue bytes of the packed colour; alpha is
            // ignored.
            return ((color shr 16) and 0xff) * 0.299 +
                ((color shr 8) and 0xff) * 0.587 +
                (color and 0xff) * 0.114
        }
        var sum = 0.0
        var sumSquares = 0.0
        var count = 0
        // Borders are skipped so all four neighbours exist; a 128 by 96 bitmap gives 126 times 94
        // samples.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                val laplacian = (4 * luminance(index) -
                    luminance(index - 1) - luminance(index + 1) -
                    luminance(index - width) - luminance(index + width))
                sum += laplacian
                sumSquares += laplacian * laplacian
                count++
            }
        }
        val mean = sum / count
        // Variance as mean of squares minus squared mean, clamped because rounding can dip below
        // zero; a flat bitmap scores 0.
        return sqrt((sumSquares / count - mean * mean).coerceAtLeast(0.0))
    }
}
