/*
 * Turns an A–B range of a video into a looping GIF by running two filter-graph commands through
 * EditCommandExport. The first command builds a one-frame palette image from the sampled frames,
 * and the second maps the same frames onto that palette. Duration and size come from
 * MediaMetadataRetriever, and the sampling rate comes from sourceFrameRate. For non-pro renders, a
 * signature PNG is added as an extra input and overlaid on every frame. The temporary palette and
 * signature files live in the cache dir and are deleted afterwards, and publish then stores a
 * finished file.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.Bitmap
import app.iso.gk.billing.ProAccess
import app.iso.gk.ui.edit.TextCompositionExport
import java.io.File
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object GifExport {
    /**
     * Returns the first video track's frame rate that is finite and positive, capped at 50, so 60
     * becomes 50. If no track has one, it falls back to 30. The extractor is released even when
     * setDataSource throws.
     */
    internal fun sourceFrameRate(path: String): Double {
        val e = android.media.MediaExtractor()
        try {
            e.setDataSource(path)
            repeat(e.trackCount) { i ->
                val f = e.getTrackFormat(i)
                if (f.getString(android.media.MediaFormat.KEY_MIME)?.startsWith("video/") == true && f.containsKey(android.media.MediaFormat.KEY_FRAME_RATE)) {
                    // The frame rate may be stored as an integer or a float.
                    val rate = runCatching { f.getInteger(android.media.MediaFormat.KEY_FRAME_RATE).toDouble() }.getOrElse { f.getFloat(android.media.MediaFormat.KEY_FRAME_RATE).toDouble() }
                    if (rate.isFinite() && rate > 0.0) return rate.coerceAtMost(50.0)
                }
            }
            return 30.0
        } finally { e.release() }
    }
    /**
     * Formats milliseconds as seconds with US decimals, so 1500 becomes "1.500" and no locale
     * comma reaches the command.
     */
    private fun seconds(v: Long) = String.format(Locale.US, "%.3f", v / 1000.0)
    suspend fun render(
        context: Context,
        input: String,
        output: File,
        startMs: Long,
        endMs: Long,
        pro: Boolean = ProAccess.active,
        progress: (Int) -> Unit = {}
    ): Boolean = withContext(Dispatchers.IO) {
        val meta = android.media.MediaMetadataRetriever()
        val duration: Long; val width: Int; val height: Int; val fps: Double
        try {
            meta.setDataSource(input)
            // Missing duration or size metadata throws here through !!.
            duration = meta.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            width = meta.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
            height = meta.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
            fps = sourceFrameRate(input)
        } finally { meta.release() }
        // A negative endMs means "until the end", and any other value is clamped to the duration.
        val end = if (endMs < 0L) duration else endMs.coerceAtMost(duration)
        require(startMs >= 0L && end > startMs) { "Choose an A–B range inside the video" }
        val length = end - startMs
        val q = TextCompositionExport::q
        val palette = File.createTempFile("gif-palette-", ".png", context.cacheDir)
        val mark = if (pro) null else File.createTempFile("gif-signature-", ".png", context.cacheDir)
        try {
            // The signature is 28% of the shorter side, so 1080x1920 gives 302 px. A failed PNG
            // compress throws through check, and the bitmap is recycled either way.
            mark?.let { ExportWatermark.signature(context, (min(width, height) * 0.28f).roundToInt()).also { bitmap -> try { it.outputStream().use { o -> check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, o)) } } finally { bitmap.recycle() } } }
            val margin = (min(width, height) * 0.025f).roundToInt()
            val inputSpec = "-ss ${seconds(startMs)} -t ${seconds(length)} -i ${q(input)}" + (mark?.let { " -i ${q(it.path)}" } ?: "")
            val frameRate = String.format(Locale.US, "%.4f", fps)
            // setpts rebases timestamps to zero. Without a mark, the null filter still yields the
            // [frames] label, so both passes share this chain.
            val sized = "[0:v]setpts=PTS-STARTPTS,fps=$frameRate,setsar=1[base];" + if (mark == null) "[base]null[frames];" else "[base][1:v]overlay=main_w-overlay_w-${margin}:main_h-overlay_h-${margin}:format=auto[frames];"
            // First pass: generate a palette from the frames; second pass: map the frames onto it.
            val paletteChain = sized + "[frames]palettegen=stats_mode=full:reserve_transparent=0[p]"
            val command = "$inputSpec -filter_complex_threads 2 -filter_complex ${q(paletteChain)} -map '[p]' -frames:v 1 -y ${q(palette.path)}"
            // Progress is split so the palette pass covers 0–35 and encoding covers 35–99. 100 is
            // reported only once the output is non-empty.
            check(EditCommandExport.run(command, length) { progress(it * 35 / 100) }) { "GIF color analysis failed" }
            ensureActive()
            // Input 0 is the video and the mark is input 1 when present, so the palette becomes
            // input 1 or 2.
            val paletteInput = if (mark == null) 1 else 2
            val useChain = sized + "[frames][$paletteInput:v]paletteuse=dither=sierra2_4a:diff_mode=rectangle[out]"
            val encodeCommand = "$inputSpec -i ${q(palette.path)} -filter_complex_threads 2 -filter_complex ${q(useChain)} -map '[out]' -an -loop 0 -y ${q(output.path)}"
            check(EditCommandExport.run(encodeCommand, length) { progress(35 + it * 64 / 100) }) { "GIF encoding failed" }
            check(output.length() > 0L); progress(100); true
        } catch (e: Exception) { output.delete(); throw e } finally { palette.delete(); mark?.delete() }
    }
    suspend fun publish(context: Context, file: File, sourceName: String?): android.net.Uri = withContext(Dispatchers.IO) {
        // The file name is the source name without its extension, cut to 80 characters (or
        // "Video"), followed by "_GIF_" and the current epoch milliseconds.
        EditorDestination.publish(context, file, ObvoToStorage.editsFolder().apply { mkdirs() }.path, "image/gif", "${(sourceName ?: "Video").substringBeforeLast('.').take(80)}_GIF_${System.currentTimeMillis()}.gif")
    }
}
