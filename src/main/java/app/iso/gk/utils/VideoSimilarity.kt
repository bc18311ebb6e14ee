/*
 * Groups prints that look like duplicates. matches compares two prints, and groups sorts prints by
 * duration before feeding them to an Accumulator. The Accumulator looks up candidate groups by
 * segments of the first hash, or by file digest. snapshot returns each group of two or more.
 */
package app.iso.gk.utils

import kotlin.math.abs

object VideoSimilarity {
    /**
     * The tolerance is the larger of 250 and 1% of the shorter value. For example, 60000 against
     * 60400 allows 600 and matches, while 1000 against 1300 allows 250 and fails.
     */
    fun closeDuration(a: Long, b: Long): Boolean =
        a > 0 && b > 0 && abs(a - b) <= maxOf(250L, minOf(a, b) / 100L)

    fun matches(a: Print, b: Print): Boolean {
        // A file: digest on either side decides the result by itself, needing identical digests
        // and equal sizes.
        if (a.digest.startsWith("file:") || b.digest.startsWith("file:"))
            return a.digest == b.digest && a.digest.startsWith("file:") && a.size == b.size
        if (a.audio || b.audio) return AudioSimilarity.matches(a, b)
        if (a.image != b.image || (!a.image && !closeDuration(a.duration, b.duration)) ||
            a.hashes.size != 5 ||
            b.hashes.size != 5 ||
            a.width <= 0 || a.height <= 0 || b.width <= 0 || b.height <= 0
        ) return false

        val aspectA = a.width.toDouble() / a.height
        val aspectB = b.width.toDouble() / b.height
        // For example, 1920x1080 against 1280x720 passes, while against 1440x1080 it fails.
        if (abs(aspectA - aspectB) > 0.06) return false
        // Each 8-bit channel of each colour entry may differ by at most 24.
        if (!a.hashes.indices.all { i -> listOf(16, 8, 0).all { shift ->
                abs(((a.colors[i] shr shift) and 255) - ((b.colors[i] shr shift) and 255)) <= 24
            } }) return false
        if (a.image) {
            // For images, the first hash may differ by at most 8 bits, any hash by 12, and all
            // five together by 32.
            if ((a.hashes[0] xor b.hashes[0]).countOneBits() > 8) return false
            val distances = a.hashes.indices.map { (a.hashes[it] xor b.hashes[it]).countOneBits() }
            return distances.all { it <= 12 } && distances.sum() <= 32
        }
        // Non-image prints need every hash within 8 differing bits.
        return a.hashes.indices.all { (a.hashes[it] xor b.hashes[it]).countOneBits() <= 8 }
    }

    // Index keys: image flag in bit 20, chunk number in bits 10+, and a 7-bit (last: 8-bit) chunk of the first hash.
    internal fun segments(p: Print): List<Long> =
        if (p.audio || p.hashes.isEmpty()) emptyList() else (0..8).map { i ->
            (if (p.image) 1L shl 20 else 0L) or (i.toLong() shl 10) or
                    ((p.hashes[0] ushr (i * 7)) and ((1L shl (if (i == 8) 8 else 7)) - 1))
        }

    fun groups(prints: List<Print>): List<List<Print>> {
        val accumulator = Accumulator()
        // Because of this sort, each group's first print is its shortest, and add checks durations
        // against it.
        prints.sortedBy { it.duration }.forEach(accumulator::add)
        return accumulator.snapshot()
    }

    /**
     * Group ids are list positions, and only a group's founding print is indexed.
     */
    class Accumulator {
        private val groups = mutableListOf<MutableList<Print>>()
        private val index = LinkedHashMap<Long, MutableList<Int>>()
        private val fileIndex = LinkedHashMap<String, MutableList<Int>>()
        private val choices = DuplicateCandidateBits()

        fun add(p: Print): Boolean {
            // choices is reused across calls, so it is cleared first.
            choices.clear()
            when {
                p.digest.startsWith("file:") -> fileIndex[p.digest]?.forEach(choices::set)
                p.audio -> groups.forEachIndexed { id, group -> if (group.first().audio) choices.set(id) }
                else -> segments(p).forEach { key -> index[key]?.forEach(choices::set) }
            }
            var match: Int? = null
            // Ids are walked downward from the last group, and the first group whose every member
            // matches p takes it.
            var id = choices.previousSetBit(groups.lastIndex)
            while (id >= 0) {
                val group = groups[id]
                if ((p.image || closeDuration(group.first().duration, p.duration) ||
                                (p.digest.startsWith("file:") && group.first().digest.startsWith("file:"))) &&
                    group.all { matches(it, p) }) {
                    match = id
                    break
                }
                id = choices.previousSetBit(id - 1)
            }
            if (match == null) {
                val next = groups.size
                groups += mutableListOf(p)
                if (p.digest.startsWith("file:")) fileIndex.getOrPut(p.digest, ::mutableListOf) += next
                else segments(p).forEach { key -> index.getOrPut(key, ::mutableListOf) += next }
            } else groups[match].add(p)
            return match != null
        }

        /**
         * Ordered by pixel area, then size, both descending, then key.
         */
        fun snapshot(): List<List<Print>> = groups.filter { it.size > 1 }
            .map { group -> group.sortedWith(compareByDescending<Print> { it.width.toLong() * it.height }
                .thenByDescending { it.size }
                .thenBy { it.key }) }
    }

    data class Print(
        val key: String,
        val duration: Long,
        val width: Int,
        val height: Int,
        val size: Long,
        val hashes: List<Long>,
        val colors: List<Int>,
        val image: Boolean = false,
        val audio: Boolean = false,
        val digest: String = "",
    )
}
