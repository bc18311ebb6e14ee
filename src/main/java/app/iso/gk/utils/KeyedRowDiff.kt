/*
 * Computes a RecyclerView update plan between two keyed row lists, reading keys and content
 * equality through index callbacks instead of the rows. calculate trims the common key prefix and
 * suffix, keeps the longest run of middle rows whose old order survives, and records the rest as
 * removals and insertions, comparing contents only for rows kept in place. Plan.dispatch replays
 * the ranges on a ListUpdateCallback in the order their positions assume.
 */
package app.iso.gk.utils

import androidx.recyclerview.widget.ListUpdateCallback
import java.util.concurrent.CancellationException

internal object KeyedRowDiff {

    data class Range(val start: Int, val count: Int)

    data class Plan(
        val removed: List<Range>,
        val inserted: List<Range>,
        val changed: List<Range>
    ) {
        /**
         * Removals are stored highest start first, so each one leaves lower positions valid;
         * insertion and change ranges are new-list positions and only line up after every removal
         * has been applied.
         */
        fun dispatch(to: ListUpdateCallback) {
            removed.forEach { to.onRemoved(it.start, it.count) }
            inserted.forEach { to.onInserted(it.start, it.count) }
            // Many separate change ranges are collapsed into one spanning range.
            if (changed.size > 128) {
                // Assumes ranges sorted ascending; ranges (0,1) and (500,2) become onChanged(0,
                // 502), which also covers the rows between them.
                val first = changed.first()
                val last = changed.last()
                to.onChanged(first.start, last.start + last.count - first.start, null)
            } else {
                changed.forEach { to.onChanged(it.start, it.count, null) }
            }
        }
    }

    fun <K> calculate(
        oldSize: Int,
        newSize: Int,
        oldKey: (Int) -> K,
        newKey: (Int) -> K,
        sameContents: (Int, Int) -> Boolean,
        canceled: () -> Boolean = { false }
    ): Plan {
        // Polls canceled only at indices divisible by 256; a cancel surfaces as a
        // CancellationException thrown from calculate.
        fun check(index: Int) { if (index % 256 == 0 && canceled()) throw CancellationException() }
        val prefix = (0 until minOf(oldSize, newSize)).takeWhile { check(it); oldKey(it) == newKey(it) }.count()
        var oldEnd = oldSize
        var newEnd = newSize
        // Stops at prefix on both sides so no row counts twice: old [a, b] and new [a, b, b] give
        // prefix 2 and one insertion at 2.
        while (oldEnd > prefix && newEnd > prefix) {
            check(newEnd); if (oldKey(oldEnd - 1) != newKey(newEnd - 1)) break
            oldEnd--; newEnd--
        }
        val changed = ArrayList<Range>()
        // changed() merges consecutive indices, so indices must arrive in ascending order, which
        // the prefix, middle and suffix loops here keep.
        for (i in 0 until prefix) { check(i); if (!sameContents(i, i)) changed(changed, i) }

        val oldMiddle = oldEnd - prefix
        val newMiddle = newEnd - prefix
        val removed = ArrayList<Range>()
        val inserted = ArrayList<Range>()

        if (oldMiddle == 0 || newMiddle == 0) {
            if (oldMiddle > 0) removed += Range(prefix, oldMiddle)
            if (newMiddle > 0) inserted += Range(prefix, newMiddle)
        } else {
            // Repeated keys make the matching ambiguous; in that case the whole
            // middle section is replaced instead of matched.
            val newKeys = HashSet<K>()
            var unambiguous = true
            for (i in prefix until newEnd) { check(i); if (!newKeys.add(newKey(i))) unambiguous = false }
            val oldKeys = HashMap<K, Int>()
            for (i in prefix until oldEnd) {
                check(i); val key = oldKey(i)
                // Only old keys that also occur in the new middle are mapped, to positions
                // relative to prefix; the others are later removed.
                if (key in newKeys && oldKeys.put(key, i - prefix) != null) unambiguous = false
            }
            val oldIndices = IntArray(newMiddle) { i ->
                check(i); oldKeys[newKey(prefix + i)] ?: -1
            }

            if (!unambiguous) {
                removed += Range(prefix, oldMiddle)
                inserted += Range(prefix, newMiddle)
            } else {
                // Longest increasing run of old positions; tails holds the new-side
                // index that ends the best run of each length.
                val tails = IntArray(minOf(oldMiddle, newMiddle))
                val predecessors = IntArray(newMiddle) { -1 }
                var sequenceLength = 0
                // Patience scan: the binary search finds the first run length whose tail has an
                // old position not below oldIndex. oldIndices [2, 0, 1] gives tails [0], then [1],
                // then [1, 2] with predecessors[2] = 1.
                for (newIndex in oldIndices.indices) {
                    check(newIndex)
                    val oldIndex = oldIndices[newIndex]
                    if (oldIndex < 0) continue
                    var insertion = 0
                    var high = sequenceLength
                    while (insertion < high) {
                        val mid = (insertion + high) ushr 1
                        if (oldIndices[tails[mid]] < oldIndex) insertion = mid + 1 else high = mid
                    }
                    if (insertion > 0) predecessors[newIndex] = tails[insertion - 1]
                    tails[insertion] = newIndex
                    if (insertion == sequenceLength) sequenceLength++
                }

                val keptOld = BooleanArray(oldMiddle)
                val keptNew = BooleanArray(newMiddle)
                // For [2, 0, 1] this marks new rows 2 and 1 and old rows 1 and 0 as kept.
                var cursor = if (sequenceLength > 0) tails[sequenceLength - 1] else -1
                while (cursor >= 0) {
                    keptNew[cursor] = true
                    keptOld[oldIndices[cursor]] = true
                    cursor = predecessors[cursor]
                }

                // Scanning backwards emits removal ranges in descending order; the example removes
                // Range(prefix + 2, 1).
                var oldIndex = oldMiddle - 1
                while (oldIndex >= 0) {
                    if (keptOld[oldIndex]) { oldIndex--; continue }
                    val segmentEnd = oldIndex
                    while (oldIndex >= 0 && !keptOld[oldIndex]) oldIndex--
                    removed += Range(prefix + oldIndex + 1, segmentEnd - oldIndex)
                }

                // Kept rows are checked for contents at their old and new absolute positions;
                // unkept runs become insertions, in the example Range(prefix, 1).
                var newIndex = 0
                while (newIndex < newMiddle) {
                    if (keptNew[newIndex]) {
                        val oldAbsolute = oldIndices[newIndex] + prefix
                        val newAbsolute = prefix + newIndex
                        if (!sameContents(oldAbsolute, newAbsolute)) changed(changed, newAbsolute)
                        newIndex++
                    } else {
                        val segmentStart = newIndex
                        while (newIndex < newMiddle && !keptNew[newIndex]) newIndex++
                        inserted += Range(prefix + segmentStart, newIndex - segmentStart)
                    }
                }
            }
        }

        // Suffix rows align from the end: new index i pairs with old index oldEnd + i - newEnd.
        for (i in newEnd until newSize) {
            check(i)
            if (!sameContents(oldEnd + i - newEnd, i)) changed(changed, i)
        }

        // Treat a huge edit script as a replacement of the whole middle section and
        // report only the changes that lie in the common prefix or suffix.
        if (removed.size + inserted.size > 128) {
            val edgeChanges = buildList {
                changed.forEach { range ->
                    val end = range.start + range.count
                    // Merged change ranges can straddle the prefix or suffix boundary, so each is
                    // clipped to its parts outside the middle; middle changes are dropped because
                    // those rows are inserted anew.
                    if (range.start < prefix) add(Range(range.start, minOf(end, prefix) - range.start))
                    if (end > newEnd) add(Range(maxOf(range.start, newEnd), end - maxOf(range.start, newEnd)))
                }
            }
            return Plan(
                removed = if (oldMiddle > 0) listOf(Range(prefix, oldMiddle)) else emptyList(),
                inserted = if (newMiddle > 0) listOf(Range(prefix, newMiddle)) else emptyList(),
                changed = edgeChanges
            )
        }

        return Plan(removed, inserted, changed)
    }

    /**
     * Indices 3, 4, 5 added in turn become Range(3, 3).
     */
    private fun changed(changes: ArrayList<Range>, index: Int) {
        val last = changes.lastOrNull()
        if (last != null && last.start + last.count == index) {
            changes[changes.lastIndex] = last.copy(count = last.count + 1)
        } else {
            changes += Range(index, 1)
        }
    }
}
