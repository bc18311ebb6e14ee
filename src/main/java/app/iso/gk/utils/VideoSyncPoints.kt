/*
 * Finds key frames in the file's first video track using MediaExtractor. Times come in and go out
 * in milliseconds and are converted to the extractor's microseconds. aligned checks a single
 * point. step moves to the next or previous sync point inside a window and falls back to the
 * window edges.
 */
package app.iso.gk.utils

import android.media.MediaExtractor
import android.media.MediaFormat

/** Finds native video sync points without decoding or rewriting media. */
object VideoSyncPoints {
    /**
     * Selects the first track whose MIME type starts with video/ and always releases the
     * extractor. If the file has no video track, first throws and the exception reaches the
     * caller.
     */
    private inline fun <T> read(path: String, block: (MediaExtractor) -> T): T {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            val track = (0 until extractor.trackCount).first { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            }
            extractor.selectTrack(track)
            return block(extractor)
        } finally {
            extractor.release()
        }
    }

    /**
     * Any failure, including a file with no video track, yields false through runCatching.
     */
    fun aligned(path: String, time: Long): Boolean = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            val track = (0 until extractor.trackCount).first { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            }
            extractor.selectTrack(track)
            extractor.seekTo(time * 1_000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            val actual = extractor.sampleTime / 1_000
            TrimExportPolicy.canCopy(time, actual) && extractor.sampleTime >= 0
        } finally {
            extractor.release()
        }
    }.getOrDefault(false)

    fun step(
        path: String,
        current: Long,
        increase: Boolean,
        minimum: Long,
        maximum: Long,
        duration: Long,
    ): Long? = read(path) {
        // The 2 ms nudge stops a sync point sitting exactly at current from being found again. For
        // example, moving forward from 5000 probes 5002.
        val probe = (if (increase) current + 2 else (current - 2).coerceAtLeast(0))
        it.seekTo(probe * 1_000, if (increase) MediaExtractor.SEEK_TO_NEXT_SYNC else MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val sync = if (it.sampleTime >= 0) it.sampleTime / 1_000 else -1L
        when {
            sync in minimum..maximum &&
                if (increase) sync > current else sync < current -> sync
            // If no sync point lies ahead in the window, the file's end counts as a stop when the
            // window reaches it.
            increase && maximum == duration && duration > current -> duration
            !increase && minimum == 0L && current > 0 && aligned(path, 0) -> 0L
            else -> null
        }
    }
}
