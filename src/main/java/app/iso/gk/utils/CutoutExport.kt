/*
 * Turns two ordered time ranges of the first input stream into one ffmpeg filter graph string
 * whose final outputs are labelled [v] and, when audio is true, [a].
 */
package app.iso.gk.utils

object CutoutExport {
    // Builds an ffmpeg filter graph that keeps the two given ranges and joins them.
    fun filter(
        startOne: Long,
        endOne: Long,
        startTwo: Long,
        endTwo: Long,
        audio: Boolean
    ): String {
        // Each range must be non-empty and start at zero or later, and the ranges must not
        // overlap, though endOne may equal startTwo. Any other input makes require throw
        // IllegalArgumentException.
        require(startOne in 0..<endOne && endOne <= startTwo && startTwo < endTwo)
        val segments = listOf(startOne to endOne, startTwo to endTwo)
        // Index 0 gives labels [v0] and [a0], and index 1 gives [v1] and [a1]. setpts and asetpts
        // restart each piece's timestamps at zero so that concat can join them back to back.
        return segments.mapIndexed { index, (start, end) ->
            val video = "[0:v:0]trim=start=${TrimExportPolicy.seconds(start)}:end=${TrimExportPolicy.seconds(end)},setpts=PTS-STARTPTS[v$index];"
            val audioFilter = if (audio) {
                "[0:a:0]atrim=start=${TrimExportPolicy.seconds(start)}:end=${TrimExportPolicy.seconds(end)},asetpts=PTS-STARTPTS[a$index];"
            } else {
                ""
            }
            "$video$audioFilter"
        }.joinToString("") + if (audio) {
            "[v0][a0][v1][a1]concat=n=2:v=1:a=1[v][a]"
        } else {
            "[v0][v1]concat=n=2:v=1:a=0[v]"
        }
    }
}
