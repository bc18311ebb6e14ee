/*
 * Decides whether two audio prints are the same recording. An equal non-empty digest matches at
 * once; otherwise durations must be close, each print needs at least 80 hashes with 16 distinct,
 * and some shift within ±3 must keep bit errors low overall and in every 40-hash chunk.
 */
package app.iso.gk.utils

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object AudioSimilarity {
    fun matches(a: VideoSimilarity.Print, b: VideoSimilarity.Print): Boolean {
        if (!a.audio || !b.audio) return false
        if (a.digest.isNotEmpty() && a.digest == b.digest) return true
        if (!VideoSimilarity.closeDuration(a.duration, b.duration)) return false
        val left = a.hashes
        val right = b.hashes
        if (minOf(left.size, right.size) < 80 ||
            left.distinct().size < 16 ||
            right.distinct().size < 16) return false
        val countOffset = abs(left.size - right.size)
        // For 500 and 503 hashes the limit is max(4, 5) = 5, so the 3-hash gap passes.
        if (countOffset > maxOf(4, minOf(left.size, right.size) / 100)) return false
        return (-3..3).any { offset ->
            val first = max(0, -offset)
            val last = min(left.size, right.size - offset)
            val errors = (first until last).map { index ->
                ((left[index] xor right[index + offset]) and 0xffff_ffffL).countOneBits() / 32.0
            }
            val peakOk = errors.isNotEmpty() && errors.average() <= 0.08 &&
                errors.chunked(40).all { segment -> segment.average() <= 0.14 }
            peakOk
        }
    }
}
