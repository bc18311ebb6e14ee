package app.iso.gk.utils

object DuplicateResultAdRows {
    data class Row(val batchIndex: Int = -1, val adSlot: Int = -1)

    fun build(
        batchCount: Int,
        hasResults: Boolean,
        enabled: Boolean,
        omitted: Set<Int> = emptySet()
    ): List<Row> {
        require(batchCount >= 0)
        val rows = mutableListOf<Row>()
        var slot = 0
        fun addAd() {
            // The slot advances even when skipped, so each slot number stays tied to its position.
            if (enabled && slot !in omitted) rows.add(Row(adSlot = slot))
            slot++
        }
        // With ten or more batches, an ad follows the fifth batch and every tenth one after it;
        // otherwise a single ad goes at the end.
        repeat(batchCount) { index ->
            rows.add(Row(batchIndex = index))
            // With 25 batches, ads follow indices 4, 14 and 24.
            if (batchCount >= 10 && (index + 1 - 5) % 10 == 0) {
                addAd()
            }
        }
        /**
         * With zero batches, an ad appears only when hasResults is true.
         */
        if (batchCount < 10 && (batchCount > 0 || hasResults)) addAd()
        return rows
    }
}
