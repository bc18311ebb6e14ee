/*
 * Pairs each audio choice with its ffmpeg arguments: an optional first audio stream encoded as
 * AAC, or no audio.
 */
package app.obvoto.shared.editor

internal enum class VideoAudioMode(
    val ffmpegArgs: List<String>
) {
    Keep(
        listOf(
            "-map",
            "0:a:0?",
            "-c:a",
            "aac"
        )
    ),
    Remove(listOf("-an"))
}
