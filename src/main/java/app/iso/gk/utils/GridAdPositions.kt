package app.iso.gk.utils

import kotlin.random.Random

/**
 * Maps a source list onto grid rows with interleaved ad slots. Ad rows carry a
 * slot index, source rows carry the index of their source item.
 */
class GridAdPositions {

    data class Row(val source: Int = -1, val slot: Int = -1, val span: Int = 1, val spacerBefore: Int = -1)

    var rows: List<Row> = emptyList()
        private set

    private var reverse = IntArray(0)
    private var columns = 1
    private var spanIndices = IntArray(0)
    private var spanGroups = IntArray(0)

    private fun indexSpans() {
        val indices = IntArray(rows.size)
        val groups = IntArray(rows.size)
        var used = 0; var group = 0
        rows.forEachIndexed { index, row ->
            if (used + row.span > columns) { group++; used = 0 }
            indices[index] = used; groups[index] = group
            used += row.span
            if (used == columns) { group++; used = 0 }
        }
        spanIndices = indices; spanGroups = groups
    }

    /**
     * Multiplies the column count and the span of every row by [factor],
     * keeping the existing ad slots and source order.
     */
    fun scaleSpans(factor: Int) {
        require(factor >= 1)
        if (factor == 1) return
        columns *= factor; rows = rows.map { it.copy(span = it.span * factor) }; indexSpans()
    }

    fun spanIndex(position: Int) = spanIndices.getOrElse(position) { 0 }
    fun spanGroup(position: Int) = spanGroups.getOrElse(position) { 0 }

    fun rebuild(
        count: Int,
        columns: Int,
        wide: Boolean,
        seed: Int,
        enabled: Boolean,
        omitted: Set<Int> = emptySet(),
        firstRows: Int = 4,
        repeatRows: Int = 4,
        /**
         * Places ads at randomized grid rows (first within five rows, then
         * roughly every ten rows); columns vary unless the ad is wide.
         */
        randomRowBlocks: Boolean = false,
        /** Ad width in columns. Defaults to the full grid width when wide, else one column. */
        adColumns: Int? = null,
        /** Grid width occupied by the source item at an index. */
        sourceSpan: (Int) -> Int = { 1 },
    ) {
        val cols = columns.coerceAtLeast(1)
        this.columns = cols
        val adSpan = (adColumns ?: if (wide) cols else 1).coerceIn(1, cols)
        val built = ArrayList<Row>(); reverse = IntArray(count)
        if (randomRowBlocks && enabled) {
            val random = Random(seed)
            var slot = 0; var row = 0; var col = 0
            var block = random.nextInt(5); var target = if (wide) 0 else random.nextInt(cols)
            for (i in 0 until count) {
                val size = sourceSpan(i).coerceIn(1, cols)
                if (col + size > cols) { row++; col = 0 }
                if (row >= block && col >= target) {
                    if (!omitted.contains(slot)) { built += Row(slot = slot, span = adSpan); col += adSpan; if (col >= cols) { row++; col = 0 } }
                    // The slot was already incremented, so slot - 1 is the ad just placed. With
                    // several columns, the next ad comes at absolute row 5 + 10 × that index +
                    // 0..9; row is never reset on this path.
                    slot++; block = if (cols == 1) block + 10 else 5 + (slot - 1) * 10 + random.nextInt(10)
                    target = if (wide) 0 else random.nextInt(cols)
                }
                // The ad may have used the columns this source needed, so the fit is checked
                // again.
                if (col + size > cols) { row++; col = 0 }
                reverse[i] = built.size; built += Row(source = i, span = size); col += size
                if (col >= cols) { row++; col = 0 }
            }
            rows = built
            indexSpans(); return
        }
        var col = 0
        var row = 0
        var slot = 0
        val partialWide = wide && adSpan < cols
        val maxStart = cols - adSpan
        var target = if (partialWide) seed.mod(maxStart + 1) else seed.mod(cols)
        for (i in 0 until count) {
            val size = sourceSpan(i).coerceIn(1, cols)
            val wrapsNaturally = col + size > cols
            if (wrapsNaturally) { row++; col = 0 }
            val firstBlock = slot == 0
            if (enabled && row >= (if (firstBlock) firstRows else repeatRows) &&
                (if (partialWide) !wrapsNaturally && size < cols && col == target else wide && col == 0 || !wide && col >= target)
            ) {
                if (!omitted.contains(slot)) {
                    // A full-width ad cannot share a row, so it starts a new row.
                    if (wide && !partialWide && col > 0) {
                        row++
                        col = 0
                    }
                    built += Row(slot = slot, span = adSpan); col += adSpan; if (col >= cols) col = 0
                }
                // The slot advances even when omitted, so slot numbers stay the same whatever is
                // skipped.
                slot++
                row = 0
                if (partialWide) {
                    // Partial-width ads step one start column further per slot.
                    val start = seed.mod(maxStart + 1)
                    target = (start + slot).mod(maxStart + 1)
                } else target = (seed + slot * 1103515245).mod(cols)
                // The ad may leave too few columns for this source.
                if (col + size > cols) col = 0
            }
            reverse[i] = built.size
            built += Row(source = i, span = size)
            col += size
            if (col >= cols) { row++; col = 0 }
        }
        rows = built
        indexSpans()
    }

    /**
     * Album layout: a spacer can end the row before a source, and ads take
     * [adSpan] columns, or the width given by [adSpanAt] for an index.
     */
    fun rebuildAlbumBlocks(
        count: Int,
        columns: Int,
        seed: Int,
        enabled: Boolean,
        omitted: Set<Int> = emptySet(),
        adSpan: Int = 1,
        adSpanAt: ((Int) -> Int)? = null,
        breakBefore: (Int) -> Boolean = { false },
        adEligible: (Int) -> Boolean = { true },
        sourceSpan: (Int) -> Int = { 1 },
    ) {
        val cols = columns.coerceAtLeast(1)
        this.columns = cols
        val span = adSpan.coerceIn(1, cols)
        fun spanAt(index: Int) = (adSpanAt?.invoke(index) ?: span).coerceIn(1, cols)
        val random = Random(seed)
        var slot = 0; var row = 0; var col = 0
        var block = random.nextInt(5); var target = random.nextInt(cols - span + 1)
        val built = ArrayList<Row>(); reverse = IntArray(count)
        // Appends an entry, wrapping to a new row when it does not fit.
        fun push(entry: Row) {
            if (col + entry.span > cols) { row++; col = 0 }
            built += entry; col += entry.span; if (col == cols) { row++; col = 0 }
        }
        for (i in 0 until count) {
            // The spacer fills the rest of the row, so the next source starts at column 0.
            if (breakBefore(i) && col > 0) push(Row(span = cols - col, spacerBefore = i))
            val size = sourceSpan(i).coerceIn(1, cols)
            val placementSpan = spanAt(i)
            // The target is clamped so this index's ad width still fits in the row.
            val placementTarget = target.coerceAtMost(cols - placementSpan)
            if (col + size > cols) { row++; col = 0 }
            // Full-width sources qualify whatever the target column, since they always start at
            // column 0.
            if (enabled && adEligible(i) && row >= block && (col >= placementTarget || size == cols)) {
                if (!omitted.contains(slot)) push(Row(slot = slot, span = placementSpan))
                // After the first album ad, blocks fall about every fifteen rows: 5 + 15 × (slot
                // index) + 0..14.
                slot++; block = 5 + (slot - 1) * 15 + random.nextInt(15); target = random.nextInt(cols - placementSpan + 1)
            }
            reverse[i] = built.size; push(Row(source = i, span = size))
        }
        rows = built; indexSpans()
    }

    /** Full-width rows with an ad after the fifth source and after every fifteenth source from there. */
    fun rebuildTracks(count: Int, columns: Int, enabled: Boolean, omitted: Set<Int> = emptySet()) {
        this.columns = columns.coerceAtLeast(1)
        reverse = IntArray(count)
        val built = ArrayList<Row>()
        var slot = 0
        for (i in 0 until count) {
            reverse[i] = built.size; built += Row(source = i, span = this.columns)
            // Ads follow the 5th, 20th, 35th… sources (i = 4, 19, 34).
            if (enabled && i + 1 >= 5 && (i + 1 - 5) % 15 == 0) {
                if (!omitted.contains(slot)) built += Row(slot = slot, span = this.columns)
                slot++
            }
        }
        rows = built; indexSpans()
    }

    /**
     * Moves each ad in front of the source that followed it in [previous],
     * matched through [oldKey] and [newKey]. Ads whose anchor is not found
     * stay in front of their current next source.
     */
    fun <K> retainAnchors(previous: List<Row>, oldKey: (Int) -> K, newKey: (Int) -> K) {
        val slots = rows.filter { it.slot >= 0 }.map { it.slot }.toSet(); if (slots.isEmpty()) return
        val anchorsByNewKey = HashMap<K, MutableList<Int>>()
        for (i in previous.indices) {
            val slot = previous[i]
            if (slot.slot !in slots) continue
            val nextSource = previous.getOrNull(i + 1)?.source ?: -1
            if (nextSource < 0) continue
            anchorsByNewKey.getOrPut(oldKey(nextSource)) { ArrayList() }.add(slot.slot)
        }
        if (anchorsByNewKey.isEmpty()) return
        val targets = HashMap<Int, Int>()
        // If several sources share a key, the last matching source wins the anchor.
        rows.forEach { row -> if (row.source >= 0) anchorsByNewKey[newKey(row.source)]?.forEach { targets[it] = row.source } }
        val groups = HashMap<Int, MutableList<Row>>()
        rows.forEachIndexed { index, row ->
            if (row.slot < 0) return@forEachIndexed
            // An ad whose anchor is not found stays before the next row. If an ad is the last row,
            // its target is -1 and it is not kept.
            val target = targets[row.slot] ?: rows.getOrNull(index + 1)?.source ?: -1
            if (target >= 0) groups.getOrPut(target) { ArrayList() } += row
        }
        val result = ArrayList<Row>(rows.size)
        // Only source rows and the ads grouped before them are rebuilt, so spacer rows are not
        // carried over.
        for (row in rows) if (row.source >= 0) {
            groups[row.source]?.sortedBy { it.slot }?.let { result += it }
            reverse[row.source] = result.size; result += row
        }
        rows = result; indexSpans()
    }

    /**
     * Drops all rows up to the last of the first [count] sources and shifts
     * the remaining source indices down by [count].
     */
    fun removeSourcePrefix(count: Int) {
        if (count <= 0) return
        // Ads between prefix sources are dropped with them, and the rows after the boundary are
        // kept.
        val boundary = rows.indices.lastOrNull { rows[it].source in 0..<count }?.let { it + 1 } ?: 0
        rows = rows.drop(boundary).map { if (it.source < 0) it else it.copy(source = it.source - count) }
        // reverse is rebuilt from the shifted rows, so its length shrinks by count.
        reverse = IntArray((reverse.size - count).coerceAtLeast(0))
        rows.forEachIndexed { index, row -> if (row.source >= 0) reverse[row.source] = index }
        indexSpans()
    }

    fun source(position: Int) = rows.getOrNull(position)?.source ?: -1
    fun position(source: Int) = reverse.getOrNull(source) ?: -1
}
