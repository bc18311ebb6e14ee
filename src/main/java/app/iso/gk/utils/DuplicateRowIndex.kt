/*
 * Maps a flat position across consecutive positive-sized groups to a group index and an offset
 * within it, by binary search over cumulative ends.
 */
package app.iso.gk.utils

internal class DuplicateRowIndex(sizes: List<Int>) {
    private val ends = IntArray(sizes.size)

    val size = sizes.foldIndexed(0) { index, total, value ->
        require(value > 0)
        Math.addExact(total, value).also { ends[index] = it }
    }

    fun locate(position: Int): Pair<Int, Int> {
        require(position in 0 until size)
        var low = 0
        var high = ends.lastIndex
        while (low < high) {
            val mid = (low + high).ushr(1)
            if (position < ends[mid]) high = mid else low = mid + 1
        }
        // Sizes 3 and 2 give ends 3 and 5, so position 4 maps to group 1, offset 1.
        return low to (position - ends.getOrElse(low - 1) { 0 })
    }
}
