/*
 * Reorders rows to match folder positions that a peer advertises, keyed by the id that sourceId
 * returns for each row. Only entries at the highest valid revision count, and the result is
 * dropped when that revision is older than the one already received or when two entries share a
 * position.
 */
package app.iso.gk.sync

internal object SyncFolderOrder {
    const val REVISION = "folderOrderRevision"
    const val RECEIVED_REVISION = "receivedFolderOrderRevision"
    const val POSITION = "folderOrderPosition"

    data class Entry(val position: Long, val revision: Long) {
        /**
         * Positions must lie in zero up to, but not including, Int.MAX_VALUE, and revisions must
         * not be negative.
         */
        val valid: Boolean get() = position in 0L until Int.MAX_VALUE.toLong() && revision >= 0L
    }

    data class Applied<T>(val rows: List<T>, val revision: Long)

    // Reorders only the rows that have an advertised position; all other rows keep their slots.
    fun <T> apply(
        rows: List<T>,
        receivedRevision: Long,
        advertised: Map<String, Entry>,
        sourceId: (T) -> String?,
    ): Applied<T>? {
        /**
         * An empty map, or a map with no valid entries, yields null here.
         */
        val revision = advertised.values.asSequence()
            .filter(Entry::valid).map(Entry::revision).maxOrNull() ?: return null
        if (revision < receivedRevision) return null
        val positions = advertised.filterValues { it.valid && it.revision == revision }
        if (positions.values.map(Entry::position).toSet().size != positions.size) return null
        val sortedRows = rows.filter { sourceId(it) in positions }
            .sortedBy { positions.getValue(checkNotNull(sourceId(it))).position }.iterator()
        /**
         * Rows A, B, C with positions A=1 and C=0 sort to C, A, so the result is C, B, A and B
         * keeps its slot.
         */
        return Applied(rows.map { row -> if (sourceId(row) in positions) sortedRows.next() else row }, revision)
    }
}
