/*
 * Computes a comparison fingerprint for one media item by kind: plain files and audio go to their
 * own readers, images are hashed here over five regions, and videos over five points in time. Both
 * picture paths shrink each picture to a 9x8 grayscale sample, build a 64-bit difference hash from
 * adjacent-column luminance comparisons and record the sample's average RGB colour. Video frames
 * come from MediaMetadataRetriever or an injected frameReader, and when no probed time decodes,
 * FFmpegKit renders one frame to a temporary PNG. Any unusable or flat picture makes the whole
 * result null.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import app.iso.gk.model.MediaItemObj
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Builds the duplicate-comparison fingerprint for images, videos, audio and
 * other files.
 */
class MediaFingerprint(
    private val context: Context,
    private val trace: ((String, String) -> Unit)? = null,
    private val videoFrameOption: Int = MediaMetadataRetriever.OPTION_CLOSEST,
    private val frameReader: ((MediaMetadataRetriever, Long) -> Bitmap?)? = null
) {
    /**
     * Hashes the whole image first, then its four quadrants, so the result holds five hashes and
     * five colours in that order; returns null when the URI is missing, the decoded sample is
     * under 2 pixels on a side, or the whole image is too flat.
     */
    private fun imageFingerprint(media: MediaItemObj): VideoSimilarity.Print? {
        val uri = media.uri ?: return null
        val startedAt = SystemClock.elapsedRealtime()
        trace?.invoke("image.start", "")
        val decoded = CompatibleMediaDecode.image(context, uri, 256)
        val width = decoded.width
        val height = decoded.height
        val source = decoded.bitmap
        trace?.invoke(
            "image.decoded",
            "width=$width height=$height sample=${source.width}x${source.height} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
        )
        try {
            // With a 1-pixel side the quadrant widths of source.width / 2 would be zero, and
            // createBitmap rejects zero-sized crops.
            if (source.width < 2 || source.height < 2) return null
            val hashes = mutableListOf<Long>()
            val colors = mutableListOf<Int>()
            // Each array is x, y, width, height; the right and bottom quadrants take the
            // remainder, so for a 255-wide sample the left pair is 127 wide and the right pair
            // 128, covering every column.
            val regions = listOf(
                intArrayOf(0, 0, source.width, source.height),
                intArrayOf(0, 0, source.width / 2, source.height / 2),
                intArrayOf(source.width / 2, 0, source.width - source.width / 2, source.height / 2),
                intArrayOf(0, source.height / 2, source.width / 2, source.height - source.height / 2),
                intArrayOf(
                    source.width / 2,
                    source.height / 2,
                    source.width - source.width / 2,
                    source.height - source.height / 2
                )
            )
            for (region in regions) {
                val crop = Bitmap.createBitmap(
                    source,
                    region[0], region[1], region[2], region[3]
                )
                // Nine columns by eight rows give each row eight adjacent pairs, one hash bit per
                // pair, 64 bits in all.
                val sample = Bitmap.createScaledBitmap(crop, 9, 8, true)
                try {
                    val pixels = IntArray(72)
                    sample.getPixels(pixels, 0, 9, 0, 0, 9, 8)
                    // Integer Rec. 601 luma weights; white gives (255*299 + 255*587 + 255*114) /
                    // 1000 = 255.
                    val luminance = pixels.map { color ->
                        ((color shr 16 and 255) * 299 +
                                (color shr 8 and 255) * 587 +
                                (color and 255) * 114) / 1_000
                    }
                    val mean = luminance.average()
                    // Only the first region, the whole image, is tested for contrast; quadrants
                    // get a placeholder 1.0 so a flat corner such as plain sky never rejects an
                    // otherwise detailed image.
                    val variance = if (hashes.isEmpty()) {
                        luminance.sumOf { (it - mean) * (it - mean) } / luminance.size
                    } else {
                        1.0
                    }
                    // Returning here still runs both finally blocks, so crop, sample and source
                    // are all recycled.
                    if (hashes.isEmpty() && variance < 35.0) return null
                    var hash = 0L
                    for (row in 0 until 8) {
                        for (column in 0 until 8) {
                            // Bit row*8+column is set when a pixel is brighter than its right
                            // neighbour; row 0 column 0 is bit 0 and row 7 column 7 is bit 63, the
                            // sign bit.
                            if (luminance[row * 9 + column] >
                                luminance[row * 9 + column + 1]
                            ) {
                                hash = hash or (1L shl (row * 8 + column))
                            }
                        }
                    }
                    hashes += hash
                    // Averages each channel over the 72 sampled pixels and packs them as 0xRRGGBB
                    // with no alpha byte.
                    colors += (pixels.map { (it shr 16) and 255 }.average().toInt() shl 16) or
                            (pixels.map { (it shr 8) and 255 }.average().toInt() shl 8) or
                            (pixels.map { it and 255 }.average().toInt())
                } finally {
                    // createBitmap and createScaledBitmap can return their input unchanged, so
                    // only distinct bitmaps are recycled here and source is left for the outer
                    // finally.
                    if (sample !== crop && sample !== source) sample.recycle()
                    if (crop !== source) crop.recycle()
                }
            }
            // The timestamp is 0 for a still image; width and height are the decoded dimensions,
            // not those of the downsampled bitmap.
            return VideoSimilarity.Print(
                uri.toString(),
                0L,
                width,
                height,
                media.size,
                hashes,
                colors,
                true
            )
        } finally {
            source.recycle()
        }
    }

    /**
     * Reduces one video frame to its hash and packed colour with the same 9x8 steps as the image
     * path, but always applies the flatness test; it takes ownership of frame and recycles it even
     * when returning null.
     */
    private fun sampleFrame(frame: Bitmap): Pair<Long, Int>? {
        val sample = Bitmap.createScaledBitmap(frame, 9, 8, true)
        // The input is recycled once a distinct scaled copy exists; when scaling returns the same
        // object, the finally block recycles it as sample.
        if (sample !== frame) frame.recycle()
        try {
            val pixels = IntArray(72)
            sample.getPixels(pixels, 0, 9, 0, 0, 9, 8)
            val luminance = pixels.map { color ->
                ((color shr 16 and 255) * 299 +
                        (color shr 8 and 255) * 587 +
                        (color and 255) * 114) / 1_000
            }
            val mean = luminance.average()
            val variance = luminance.sumOf { (it - mean) * (it - mean) } /
                    luminance.size
            // Variance below 35 marks a near-uniform frame; for example 72 values alternating 0
            // and 10 have mean 5 and variance 25, so they are rejected.
            if (variance < 35.0) return null
            var hash = 0L
            for (row in 0 until 8) for (column in 0 until 8) {
                if (luminance[row * 9 + column] >
                    luminance[row * 9 + column + 1]
                ) {
                    hash = hash or (1L shl (row * 8 + column))
                }
            }
            val color = (pixels.map { (it shr 16) and 255 }.average().toInt() shl 16) or
                    (pixels.map { (it shr 8) and 255 }.average().toInt() shl 8) or
                    pixels.map { it and 255 }.average().toInt()
            return hash to color
        } finally {
            sample.recycle()
        }
    }

    /**
     * Asks FFmpeg to seek to timeUs and write the first video frame, scaled to 64x64, into a
     * temporary PNG in the cache directory, then decodes that file; returns null on timeout,
     * failure or exception.
     */
    private fun softwareFrame(media: MediaItemObj, timeUs: Long): Bitmap? {
        val uri = media.uri ?: return null
        val output = File.createTempFile("duplicate-frame-", ".png", context.cacheDir)
        val latch = CountDownLatch(1)
        val abandoned = AtomicBoolean(false)
        var session: FFmpegSession? = null
        // The retained handle is closed exactly once: by the completion callback when a session
        // started, otherwise by the finally block.
        val decoderWorker = DecoderResources.retainCurrent()
        try {
            // File URIs pass their path directly; other schemes go through FFmpegKit's SAF read
            // parameter so content URIs can be opened.
            val input = if (uri.scheme == "file") {
                uri.path!!
            } else {
                FFmpegKitConfig.getSafParameterForRead(context, uri)
            }
            trace?.invoke("frame.fallback.start", "timeUs=$timeUs")
            // The seek is written in seconds with six decimals under Locale.US so the separator is
            // always a dot; 2,500,000 µs becomes 2.500000.
            session = FFmpegKit.executeWithArgumentsAsync(
                arrayOf(
                    "-nostdin",
                    "-threads",
                    "1",
                    "-ss",
                    String.format(Locale.US, "%.6f", timeUs / 1_000_000.0),
                    "-i",
                    input,
                    "-map",
                    "0:v:0",
                    "-frames:v",
                    "1",
                    "-vf",
                    "scale=64:64",
                    "-threads",
                    "1",
                    "-y",
                    output.path
                )
            ) {
                // The callback runs on FFmpegKit's thread; if the caller already gave up, it
                // deletes the output that the caller's finally block left in place.
                if (abandoned.get()) output.delete()
                decoderWorker?.close()
                latch.countDown()
            }
            // Bound the whole FFmpeg run; a late completion cleans up
            // through the callback.
            if (!latch.await(15, TimeUnit.SECONDS)) {
                // The flag is set before cancelling so a callback that fires afterwards knows to
                // delete the file.
                abandoned.set(true)
                FFmpegKit.cancel(session.sessionId)
                trace?.invoke("frame.fallback.timeout", "timeUs=$timeUs")
                return null
            }
            val success = ReturnCode.isSuccess(session.returnCode)
            trace?.invoke("frame.fallback.complete", "timeUs=$timeUs success=$success")
            return if (success) {
                // decodeFile yields null for an unreadable PNG, which the caller treats like a
                // missing frame.
                BitmapFactory.decodeFile(output.path)
            } else {
                null
            }
        } catch (error: Exception) {
            abandoned.set(true)
            session?.sessionId?.let(FFmpegKit::cancel)
            trace?.invoke("frame.fallback.error", "type=${error.javaClass.simpleName}")
            return null
        } finally {
            // A started session hands closing of the worker to its callback, so it is closed here
            // only when no session was created.
            if (decoderWorker != null && session == null) decoderWorker.close()
            // The file is deleted now if FFmpeg never started or has finished; after a timeout it
            // is left for the callback, which sees abandoned and deletes it.
            if (session == null || latch.count == 0L) output.delete()
        }
    }

    /**
     * Public entry; runs the kind dispatch inside DecoderResources.decode and hands the same
     * checkCancelled to it and to the per-frame loop.
     */
    fun fingerprint(
        media: MediaItemObj, checkCancelled: () -> Unit = {}
    ): VideoSimilarity.Print? = DecoderResources.decode(checkCancelled = checkCancelled) {
        fingerprintOwned(media, checkCancelled)
    }

    private fun fingerprintOwned(
        media: MediaItemObj, checkCancelled: () -> Unit
    ): VideoSimilarity.Print? {
        // Items flagged as none of image, video or audio are fingerprinted by file content rather
        // than by pixels or sound.
        if (!media.isImage && !media.isVideo && !media.isAudio) {
            return FileContentFingerprint.read(context, media, checkCancelled)
        }
        if (media.isAudio) {
            val startedAt = SystemClock.elapsedRealtime()
            trace?.invoke("audio.start", "")
            return AudioFingerprint.read(context, media).also { result ->
                trace?.invoke(
                    "audio.complete",
                    "conclusive=${result != null} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
                )
            }
        }
        if (media.isImage) return imageFingerprint(media)

        // Reused later as the start time of each frame decode for the trace timings.
        var metadataStartedAt = SystemClock.elapsedRealtime()
        trace?.invoke("video.open", "")
        val retriever = MediaMetadataRetriever()
        try {
            val uri = media.uri ?: return null
            retriever.setDataSource(context, uri)
            // Duration is in milliseconds; a missing or non-numeric duration, width or height
            // makes the video inconclusive.
            val duration = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: return null
            val width = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: return null
            val height = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: return null
            val rotation = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            // A 90 or 270 degree rotation swaps the stored dimensions, so a 1920x1080 stream
            // rotated 90 is reported as 1080x1920.
            val displayWidth = if (rotation == 90 || rotation == 270) height else width
            val displayHeight = if (rotation == 90 || rotation == 270) width else height
            trace?.invoke(
                "video.metadata",
                "width=$displayWidth height=$displayHeight duration=$duration elapsedMs=${SystemClock.elapsedRealtime() - metadataStartedAt}"
            )

            val hashes = mutableListOf<Long>()
            val colors = mutableListOf<Int>()
            // Five points skip the first and last tenth; every one must yield a frame, or the
            // result is null.
            for (fraction in listOf(0.10, 0.30, 0.50, 0.70, 0.90)) {
                checkCancelled()
                // Milliseconds times 1,000 give microseconds; a 60,000 ms clip at 0.30 targets
                // 18,000,000 µs.
                val target = (duration * 1_000 * fraction).toLong()
                // Tolerance is 2% of the duration in microseconds, capped at one second and at
                // least 1; for 60,000 ms it is 1,200,000, capped to 1,000,000, so probes fall at
                // 0, ±500,000 and ±1,000,000 µs from target.
                val tolerance = (duration * 20L).coerceAtMost(1_000_000L).coerceAtLeast(1L)
                // Probe the target and nearby offsets, clamped to the stream.
                val times = listOf(
                    target,
                    target + tolerance / 2,
                    target - tolerance / 2,
                    target + tolerance,
                    target - tolerance
                ).map { it.coerceIn(0L, (duration * 1_000 - 1).coerceAtLeast(0)) }
                    .distinct()
                var chosen: Pair<Long, Int>? = null
                // Set only when the platform decoder gave no frame for some probe; low-detail
                // frames alone never trigger FFmpeg.
                var needsSoftwareFallback = false
                for (time in times) {
                    metadataStartedAt = SystemClock.elapsedRealtime()
                    trace?.invoke(
                        "frame.start",
                        "fraction=$fraction timeUs=$time option=$videoFrameOption"
                    )
                    // An injected reader replaces the platform decoder.
                    val frame = try {
                        if (frameReader != null) {
                            frameReader.invoke(retriever, time)
                        } else {
                            CompatibleMediaDecode.video(
                                retriever, time, videoFrameOption, 64, 64
                            )
                        }
                    } catch (error: Exception) {
                        trace?.invoke(
                            "frame.decoder_error",
                            "fraction=$fraction type=${error.javaClass.simpleName}"
                        )
                        // A decoder exception counts like a missing frame and so enables the
                        // FFmpeg fallback.
                        null
                    }
                    if (frame == null) {
                        needsSoftwareFallback = true
                        trace?.invoke(
                            "frame.unavailable",
                            "fraction=$fraction timeUs=$time"
                        )
                        continue
                    }
                    trace?.invoke(
                        "frame.decoded",
                        "fraction=$fraction timeUs=$time elapsedMs=${SystemClock.elapsedRealtime() - metadataStartedAt}"
                    )
                    // sampleFrame recycles frame, so it must not be touched after this call.
                    chosen = sampleFrame(frame)
                    if (chosen == null) {
                        trace?.invoke(
                            "frame.low_detail",
                            "fraction=$fraction timeUs=$time"
                        )
                        continue
                    }
                    if (time != target) {
                        trace?.invoke(
                            "frame.recovered",
                            "fraction=$fraction offsetUs=${time - target} decoder=android"
                        )
                    }
                    break
                }
                if (chosen == null && needsSoftwareFallback) {
                    // FFmpeg is tried once per point, only at the exact target, after every nearby
                    // probe failed.
                    val frame = softwareFrame(media, target)
                    if (frame != null) {
                        chosen = sampleFrame(frame)
                        trace?.invoke(
                            if (chosen == null) "frame.low_detail" else "frame.recovered",
                            "fraction=$fraction timeUs=$target decoder=ffmpeg"
                        )
                    }
                }
                if (chosen == null) {
                    trace?.invoke(
                        "video.inconclusive",
                        "fraction=$fraction reason=${
                            if (needsSoftwareFallback) "decode_or_low_detail" else "low_detail"
                        }"
                    )
                    // One inconclusive point discards the hashes already gathered, so a partial
                    // video print is never returned.
                    return null
                }
                hashes += chosen.first
                colors += chosen.second
            }
            // Passes the rotated display dimensions and leaves the remaining constructor argument
            // at its default, unlike the image path.
            return VideoSimilarity.Print(
                key = media.uri.toString(), duration = duration,
                width = displayWidth, height = displayHeight, size = media.size,
                hashes = hashes, colors = colors
            )
        } finally {
            // Runs on every exit, including the early returns for missing metadata and
            // inconclusive points.
            retriever.release()
        }
    }
}
