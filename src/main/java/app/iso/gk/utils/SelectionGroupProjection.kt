/*
 * Builds per-group summaries of a GallerySelection from items fed in display order. Each item call
 * records the item's number under its group, keeps the first adapter position per group, and
 * stores focus-key positions. summaries then turns each group into a label, a first adapter
 * position and a count. item calls must come before summaries, and nothing clears the maps.
 */
package app.iso.gk.utils

class SelectionGroupProjection(private val selection: GallerySelection) {
    private data class Group(val positions: MutableList<Int> = ArrayList(), var first: Int = -1)
    private val groups = LinkedHashMap<Long, Group>()
    private val seen = HashSet<String>()
    private val focusPositions = LinkedHashMap<String, Pair<Int, Int>>()
    private val focusKeys = selection.focusKeys

    fun item(key: String, number: Int, adapterPosition: Int) {
        // This runs before the group and duplicate checks, so a focus key gets a position even
        // without a group id. The first call for a key wins.
        if (key in focusKeys) focusPositions.putIfAbsent(key, number to adapterPosition)
        val id = selection.groupId(key) ?: return
        // A repeated key is counted only once.
        if (!seen.add(key)) return
        val group = groups.getOrPut(id) { Group() }
        group.positions += number
        if (group.first < 0) group.first = adapterPosition
    }

    fun summaries(includeUnpositioned: Boolean = false): List<SelectionGroupSummary> {
        // Raw counts are built only when some selected group got no positioned items. Such a group
        // gets its count as its label and a null adapter position.
        val rawCounts = if (includeUnpositioned && selection.groupIds.any { it !in groups }) {
            selection.keys.groupingBy(selection::groupId).eachCount()
        } else emptyMap()
        return selection.groupIds.mapNotNull { id ->
            groups[id]?.let { summarize(id, it) }
                ?: rawCounts[id]?.let { SelectionGroupSummary(id, it.toString(), null, it) }
        }
    }

    private fun summarize(id: Long, group: Group): SelectionGroupSummary {
        val ranges = ArrayList<String>()
        // Consecutive numbers merge into one run. Example: 3, 4, 5, 9 gives "3–5, 9".
        var start = group.positions.first()
        var end = start
        for (index in 1 until group.positions.size) {
            val number = group.positions[index]
            if (number != end + 1) { appendRun(ranges, start, end); start = number }
            end = number
        }
        appendRun(ranges, start, end)
        val bounds = selection.rangeBounds(id)
        val firstPoint = bounds?.first?.let(focusPositions::get)
        val lastPoint = bounds?.second?.let(focusPositions::get)
        // With bounds, the label spans the two bound keys' numbers in either order, falling back
        // to the group's first and last numbers. Example: 12 and 7 give "7–12".
        val label = if (bounds != null) {
            val from = firstPoint?.first ?: group.positions.first()
            val to = lastPoint?.first ?: group.positions.last()
            if (from == to) "$from" else "${minOf(from, to)}–${maxOf(from, to)}"
        } else ranges.joinToString(", ")
        return SelectionGroupSummary(
            id,
            label,
            firstPoint?.second ?: group.first,
            group.positions.size
        )
    }
    private fun appendRun(ranges: MutableList<String>, start: Int, end: Int) { ranges += if (start == end) "$start" else "$start–$end" }
}
