/*
 * Builds an ffmpeg command line that renders an adjustable grid of media either into an MP4 video
 * or into a single PNG frame. The companion factory reads the grid's items and layout once. From
 * them it derives the output duration, each item's input arguments, a filter_complex graph and the
 * input that supplies audio, and keeps them in an immutable object. That object then emits the
 * full argument list for any destination. The graph chains labelled stages c0, c1 and so on, so
 * that each item is composited onto the previous stage's result, and the final stage is labelled
 * v.
 */
package app.obvoto.shared.editor

import kotlin.ranges.coerceAtLeast

class CompositionExport private constructor(
    val durationMs: Long,
    val video: Boolean,
    private val inputArguments: List<String>,
    private val filterGraph: String,
    private val audioInput: Int,
) {
    /**
     * The order is: inputs, then the graph mapped from its [v] label, then video or still-image
     * encoding options, then the destination preceded by -y so that an existing file is
     * overwritten.
     */
    fun arguments(destination: String): List<String> = buildList {
        addAll(inputArguments)
        addAll(listOf("-filter_complex_threads", "2", "-filter_complex", filterGraph, "-map", "[v]"))
        if (video) {
            // audioInput is an item position used as an ffmpeg input index; -1 means no item
            // matched, so audio is dropped with -an. The trailing ? lets ffmpeg go on when that
            // input has no audio stream.
            if (audioInput >= 0) {
                addAll(listOf("-map", "$audioInput:a?", "-c:a", "aac", "-b:a", "192k"))
            } else {
                add("-an")
            }
            addAll(listOf(
                "-t", seconds(durationMs),
                "-c:v", "libx264", "-preset", "veryfast", "-crf", "12",
                "-pix_fmt", "yuv420p", "-movflags", "+faststart", "-f", "mp4",
            ))
        } else {
            // When no item is video, only one PNG frame is encoded.
            addAll(listOf("-frames:v", "1", "-c:v", "png", "-f", "image2", "-update", "1"))
        }
        addAll(listOf("-y", destination))
    }

    companion object {
        fun from(
            grid: AdjustablePipGrid,
            audioId: Long?,
            inputArguments: (GridMedia) -> List<String> = ::defaultInputArguments,
        ): CompositionExport {
            val items = grid.items.toList()
            // An empty grid is rejected, since there would be no layers and maxOf would throw.
            require(items.isNotEmpty())
            val (width, height, frames) = grid.renderLayout()
            // The longest item sets the length, with a floor of one second; for example, items of
            // 400 ms and 700 ms give 1000 ms.
            val duration = (items.maxOf { it.duration }).coerceAtLeast(1_000L)
            val durationText = seconds(duration)
            val inputs = items.flatMap(inputArguments)
            val graph = buildString {
                // A black background of the full output size is the first stage, c0.
                append("color=c=black:s=${width}x$height:r=30:d=$durationText[c0];")
                items.forEachIndexed { index, item ->
                    // content: scaled media placement; frame: the pane that clips it
                    val (content, frame) = frames.getValue(item.id)
                    // Only remainders 1, 2 and 3 rotate anything; any other remainder adds no
                    // filter. transpose=2 turns 90 degrees counterclockwise and transpose=1 turns
                    // 90 degrees clockwise.
                    val rotation = when (item.quarterTurns % 4) {
                        1 -> "transpose=2,"
                        2 -> "hflip,vflip,"
                        3 -> "transpose=1,"
                        else -> ""
                    }
                    // Stream [index:v] is taken to be the index-th item's input, which holds while
                    // each item contributes exactly one -i, as the default arguments do.
                    append(
                        "[$index:v]setpts=PTS-STARTPTS,setsar=1,$rotation" +
                            "scale=${content.width}:${content.height}[m$index];",
                    )
                    // In overlay mode the scaled media is placed directly on the running canvas at
                    // its content position.
                    if (grid.overlayMode) {
                        append(
                            "[c$index][m$index]overlay=${content.x}:${content.y}:shortest=1[c${index + 1}];",
                        )
                    } else {
                        // Otherwise a black pane of frame size clips the media. The content offset
                        // is relative to the frame, so content at x=40 in a frame at x=100 is
                        // placed at -60 and its overflow is cropped. The pane is then placed at
                        // the frame position.
                        append("color=c=black:s=${frame.width}x${frame.height}:r=30:d=$durationText[b$index];")
                        append(
                            "[b$index][m$index]overlay=${content.x - frame.x}:${content.y - frame.y}" +
                                ":shortest=1[s$index];",
                        )
                        append(
                            "[c$index][s$index]overlay=${frame.x}:${frame.y}" +
                                ":shortest=1[c${index + 1}];",
                        )
                    }
                }
                // The result is trimmed to the duration and converted to yuv420p, the same format
                // the video encoder is told to output.
                append("[c${items.size}]trim=duration=$durationText,format=yuv420p[v]")
            }
            val isVideo = items.any(GridMedia::video)
            // Audio comes only from a video item whose id equals audioId; a null id or no match
            // gives -1.
            val audio = items.indexOfFirst { it.id == audioId && it.video }
            return CompositionExport(duration, isVideo, inputs, graph, audio)
        }

        /**
         * Videos loop without end and stills repeat at 30 fps; the overlays' shortest=1 and the
         * final trim bound the length.
         */
        private fun defaultInputArguments(item: GridMedia): List<String> =
            (if (item.video) listOf("-stream_loop", "-1") else listOf("-loop", "1", "-framerate", "30")) +
                listOf("-i", item.path)

        /**
         * Formats milliseconds as seconds with three decimals; for example, 1500 gives "1.500" and
         * 42 gives "0.042".
         */
        private fun seconds(milliseconds: Long): String =
            "${milliseconds / 1_000}.${(milliseconds % 1_000).toString().padStart(3, '0')}"
    }
}
