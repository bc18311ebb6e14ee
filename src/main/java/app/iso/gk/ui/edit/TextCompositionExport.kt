/*
 * Burns text overlays into a video or still image by rendering each distinct text state to a PNG,
 * listing those PNGs with per-entry durations in an ffconcat manifest, and overlaying that image
 * sequence on the source in a single libx264 encode through EditCommandExport. run covers one
 * static timeline placed by fractional x and y. runSections covers several sections or animated
 * ones: it samples key times, composites every section into one bounding-box bitmap per distinct
 * state, and overlays that bitmap at a fixed pixel offset. Both create a temp directory next to
 * the output and delete it in a non-cancellable finally.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.iso.gk.utils.EditCommandExport
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object TextCompositionExport {
    /**
     * Lays out the manifest as a blank artwork until timeline.startMs, one entry per cue lasting
     * that cue's length, and then blank artwork up to duration; the result is whatever
     * EditCommandExport.run returns.
     */
    suspend fun run(
        source: File,
        video: Boolean,
        output: File,
        duration: Long,
        timeline: TextTimeline,
        art: TextArtwork,
        x: Float,
        y: Float,
        progress: (Int) -> Unit,
    ) = withContext(Dispatchers.IO) { Files.createTempDirectory(output.parentFile!!.toPath(), "text-frames-").toFile() }.let { temp ->
        try {
            val list = withContext(Dispatchers.IO) {
                val cues = timeline.cues()
                val images = linkedMapOf<String?, File>()
                // One PNG per distinct text; null renders the artwork without text.
                fun image(text: String?) = images.getOrPut(text) {
                    // The name comes from the map size before insertion, so distinct texts get
                    // 0.png, 1.png and so on, and a repeated text reuses its file.
                    File(temp, "${images.size}.png").also { out ->
                        val bitmap = art.bitmap(text)
                        // Recycling in finally frees the bitmap's pixel memory even when writing
                        // the PNG throws.
                        try { out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } } finally { bitmap.recycle() }
                    }
                }
                val manifest = StringBuilder("ffconcat version 1.0\n")
                fun entry(text: String?, ms: Long) {
                    // Zero or negative spans are dropped, so a timeline starting at 0 writes no
                    // leading blank entry.
                    if (ms <= 0) return
                    manifest.append("file '${image(text).name}'\noption framerate 1000\nduration ${seconds(ms)}\n")
                }
                entry(null, timeline.startMs)
                cues.forEach { ensureActive(); entry(it.text, it.endMs - it.startMs) }
                // With duration 10000 and the last cue ending at 8000, the tail is 2.000 s; the
                // floor of 1 ms keeps a timed tail even when cues reach or pass duration.
                entry(null, (duration - (cues.lastOrNull()?.endMs ?: timeline.startMs)).coerceAtLeast(1))
                // Repeats the blank image with no duration, so the preceding timed entry is
                // followed by one more file.
                manifest.append("file '${image(null).name}'\noption framerate 1000\n")
                File(temp, "frames.ffconcat").also { it.writeText(manifest.toString()) }
            }
            // (W-w)*x maps x=0 to the left edge, 1 to the right and 0.5 to the centre;
            // eof_action=pass shows the base once the text frames run out, and pad rounds odd
            // sizes up, e.g. 1081x1921 to 1082x1922, for yuv420p.
            val graph = "[0:v]setsar=1,setpts=PTS-STARTPTS[b];[1:v]format=rgba,setpts=PTS-STARTPTS[t];" +
                    "[b][t]overlay=x=(W-w)*$x:y=(H-h)*$y:eof_action=pass:format=auto," +
                    "pad=ceil(iw/2)*2:ceil(ih/2)*2,format=yuv420p[v]"
            // A still source is looped at 30 fps and cut by -t; a video source copies audio only
            // if it has any, through the optional 0:a? map.
            val command = (if (video) "" else "-loop 1 -framerate 30") +
                    " -i ${q(source.path)}" +
                    " -safe 0 -f concat -i ${q(list.path)}" +
                    " -filter_complex ${q(graph)} -map \"[v]\" ${if (video) "-map 0:a? -c:a copy" else "-an"}" +
                    " -t ${seconds(duration)} -r 30 -c:v libx264 -crf 12 -preset veryfast -movflags +faststart -y ${q(output.path)}"
            EditCommandExport.run(command, duration, progress)
        } finally { withContext(NonCancellable + Dispatchers.IO) { temp.deleteRecursively() } }
    }

    /**
     * x and y are fractions of the free space in the frame; motion and motionSpeed decide the pose
     * of each cue over time.
     */
    data class Section(
        val timeline: TextTimeline, val artwork: TextArtwork, val x: Float, val y: Float,
        val motion: TextMotion = TextMotion.STILL, val motionSpeed: Float = 1f,
    )

    suspend fun runSections(
        source: File,
        video: Boolean,
        output: File,
        duration: Long,
        width: Int,
        height: Int,
        sections: List<Section>,
        progress: (Int) -> Unit,
    ): Boolean {
        require(sections.isNotEmpty())
        /**
         * One still section needs no per-frame compositing, so the simpler path is used.
         */
        if (sections.size == 1 && sections.single().motion == TextMotion.STILL) {
            val only = sections.single()
            return run(source, video, output, duration, only.timeline, only.artwork, only.x, only.y, progress)
        }
        val temp = withContext(Dispatchers.IO) { Files.createTempDirectory(output.parentFile!!.toPath(), "text-sections-").toFile() }
        try {
            // Bounding box of all sections, clamped to the video frame.
            val left = sections.minOf { ((width - it.artwork.width) * it.x).toInt() }.coerceAtLeast(0)
            val top = sections.minOf { ((height - it.artwork.height) * it.y).toInt() }.coerceAtLeast(0)
            val right = sections.maxOf { ((width - it.artwork.width) * it.x).toInt() + it.artwork.width }.coerceAtMost(width)
            val bottom = sections.maxOf { ((height - it.artwork.height) * it.y).toInt() + it.artwork.height }.coerceAtMost(height)
            val list = withContext(Dispatchers.IO) {
                val cues = sections.map { it.timeline.cues() }
                // Frame boundaries: start/end, every cue edge, and 33 ms samples while a cue animates.
                val keyTimes = linkedSetOf(0L, duration)
                cues.flatten().forEach { keyTimes += it.startMs; keyTimes += it.endMs }
                cues.forEachIndexed { i, sectionCues ->
                    if (sections[i].motion == TextMotion.STILL) return@forEachIndexed
                    sectionCues.forEach { cue ->
                        val end = cue.startMs + sections[i].motion.window(cue, sections[i].motionSpeed)
                        ((cue.startMs..end step 33).toList() + end).forEach { keyTimes += it }
                    }
                }
                // Times outside 0..duration are clamped, duplicates are removed after clamping,
                // and the list is sorted so adjacent pairs form intervals.
                val times = keyTimes.map { it.coerceIn(0, duration) }.distinct().sorted()
                val manifest = StringBuilder("ffconcat version 1.0\n")
                val images = linkedMapOf<List<Pair<String?, TextPose>>, File>()
                fun frame(time: Long): File {
                    // End is exclusive, so a cue stops showing exactly at endMs; a section with no
                    // covering cue gets null.
                    val active = cues.map { current -> current.firstOrNull { time >= it.startMs && time < it.endMs } }
                    val poses = active.mapIndexed { i, cue ->
                        cue?.let { sections[i].motion.pose(it, time, sections[i].motionSpeed) } ?: TextPose()
                    }
                    val texts = active.map { it?.text }
                    // Text paired with pose is the cache key, so equal states across times reuse
                    // one PNG.
                    val key = texts.mapIndexed { i, text -> text to poses[i] }
                    return images.getOrPut(key) {
                        File(temp, "${images.size}.png").also { out ->
                            val bitmap = Bitmap.createBitmap((right - left).coerceAtLeast(1), (bottom - top).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                            try {
                                val canvas = Canvas(bitmap)
                                sections.forEachIndexed { i, section ->
                                    val text = texts[i] ?: return@forEachIndexed
                                    val pose = poses[i]
                                    val layer = section.artwork.bitmap(text, pose.reveal)
                                    try {
                                        val save = canvas.save()
                                        // Places the layer relative to the box origin and shifts
                                        // it by the pose offset as a fraction of the layer size.
                                        canvas.translate(((width - section.artwork.width) * section.x) - left + pose.x * layer.width,
                                            ((height - section.artwork.height) * section.y) - top + pose.y * layer.height)
                                        // Scaling about the layer centre keeps a zoom centred on
                                        // where the text sits.
                                        canvas.scale(pose.scale, pose.scale, layer.width / 2f, layer.height / 2f)
                                        // Pose alpha from 0 to 1 becomes a paint alpha from 0 to
                                        // 255; filtering smooths scaled pixels.
                                        canvas.drawBitmap(layer, 0f, 0f, Paint().apply { alpha = (255 * pose.alpha).toInt(); isFilterBitmap = true })
                                        canvas.restoreToCount(save)
                                    } finally { layer.recycle() }
                                }
                                // A false return from compress fails the export instead of leaving
                                // a broken PNG.
                                out.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                            } finally { bitmap.recycle() }
                        }
                    }
                }
                // Each interval shows the frame sampled at its start for the interval's length.
                times.zipWithNext().forEach { (from, to) ->
                    ensureActive()
                    manifest.append("file '${frame(from).name}'\noption framerate 1000\nduration ${seconds(to - from)}\n")
                }
                manifest.append("file '${frame(duration).name}'\noption framerate 1000\n")
                File(temp, "sections.ffconcat").also { it.writeText(manifest.toString()) }
            }
            // The overlay is pinned at the box's pixel offset, because the frames already hold
            // each section's placement.
            val graph = "[0:v]setsar=1,setpts=PTS-STARTPTS[b];[1:v]format=rgba,setpts=PTS-STARTPTS[t];" +
                    "[b][t]overlay=x=$left:y=$top:eof_action=pass:format=auto," +
                    "pad=ceil(iw/2)*2:ceil(ih/2)*2,format=yuv420p[v]"
            val command = (if (video) "" else "-loop 1 -framerate 30") +
                    " -i ${q(source.path)}" +
                    " -safe 0 -f concat -i ${q(list.path)}" +
                    " -filter_complex ${q(graph)} -map \"[v]\" ${if (video) "-map 0:a? -c:a copy" else "-an"}" +
                    " -t ${seconds(duration)} -r 30 -c:v libx264 -crf 12 -preset veryfast -movflags +faststart -y ${q(output.path)}"
            return EditCommandExport.run(command, duration, progress)
        } finally { withContext(NonCancellable + Dispatchers.IO) { temp.deleteRecursively() } }
    }

    /**
     * Escapes backslashes before quotes so the added escapes are not doubled, e.g. a"b becomes
     * "a\"b".
     */
    fun q(path: String): String = "\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    /**
     * Locale.US keeps a dot as the decimal mark; 1500 ms becomes 1.500.
     */
    internal fun seconds(ms: Long) = String.format(Locale.US, "%.3f", ms / 1000.0)
}
