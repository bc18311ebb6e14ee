/*
 * Summarizes one sync run with a peer and turns its counts into user-facing status text. The
 * companion read builds a report from a keyed number lookup, clamping or dropping out-of-range
 * values and falling back to the local change count. needsAttention decides every message: when
 * false, the verified summary is shown; when true, each problem is listed, joined by " · " or by
 * newlines.
 */
package app.iso.gk.sync

data class SyncPeerRunReport(
    val changes: Int,
    val skippedRisk: Long,
    val categoriesBlocked: Boolean,
    val transferred: Int? = null,
    val removed: Int = 0,
    val completedFolders: List<String> = emptyList(),
    val deferredDirectories: Int = 0,
) {
    val needsAttention get() = categoriesBlocked || skippedRisk > 0 || deferredDirectories > 0
    val skippedDetail get() = "$skippedRisk actions skipped; originals kept"
    val deferredDetail get() = if (deferredDirectories == 1) {
        "1 folder changed during preparation. Run Sync again to check it."
    } else {
        "$deferredDirectories folders changed during preparation. Run Sync again to check them."
    }
    val status get() = if (!needsAttention) "Sync complete · $changes changes verified" else buildList {
        add("Sync needs attention")
        if (categoriesBlocked) add("some categories are off")
        if (skippedRisk > 0) add(skippedDetail)
        if (deferredDirectories > 0) add(deferredDetail)
    }.joinToString(" · ")
    val historyStatus get() = if (needsAttention) "Needs attention" else "Completed"
    /**
     * For example, changes 5, transferred 3 and removed 2 give "3 files transferred · 2 removed";
     * with transferred null it gives "5 changes verified".
     */
    val verifiedDetail get() = if (changes == 0) {
        "Already up to date"
    } else {
        transferred?.let {
            val removedPart = if (removed > 0) " · $removed removed" else ""
            "$it files transferred$removedPart"
        } ?: "$changes changes verified"
    }
    /**
     * categoryDetail is invoked only when categories are blocked.
     */
    fun historyDetail(verified: String, categoryDetail: () -> String): String {
        if (!needsAttention) return verified
        return buildList {
            if (categoriesBlocked) add(categoryDetail())
            if (skippedRisk > 0) add(skippedDetail)
            if (deferredDirectories > 0) add(deferredDetail)
        }.joinToString("\n")
    }

    companion object {
        fun read(
            number: (String) -> Long?,
            localChanges: Int,
            categoriesBlocked: Boolean,
            folderNames: Sequence<*> = emptySequence<Any?>(),
        ): SyncPeerRunReport {
            // Negatives become 0 and values above Int.MAX_VALUE are capped, so toInt cannot
            // overflow; a missing key uses localChanges.
            val changes = number("changes")?.coerceIn(0, Int.MAX_VALUE.toLong())?.toInt() ?: localChanges
            // An out-of-range removal count is dropped, not clamped, and is stored as 0. With
            // changes 10 and removed 4, a transferred of 6 is kept but 7 becomes null.
            val removed = number("removed")?.takeIf { it in 0..changes.toLong() }?.toInt()
            // A transferred count is only trusted when it and the removals add up to all changes.
            val transferred = number("transferred")
                ?.takeIf { it in 0..changes.toLong() && (removed ?: 0) + it == changes.toLong() }
                ?.toInt()
            val skippedRisk = number("skippedRisk")?.coerceAtLeast(0) ?: 0L
            // Only the first 200 entries are examined, so non-strings and invalid paths still
            // count toward that limit; distinct keeps first occurrences.
            val completedFolders = folderNames.take(200).filterIsInstance<String>()
                .filter { it.length <= 500 && SyncPlan.validPath(it) }.distinct().toList()
            val deferredDirectories = number("deferredDirectories")?.coerceIn(0, 50_000)?.toInt() ?: 0
            return SyncPeerRunReport(
                changes = changes,
                skippedRisk = skippedRisk,
                categoriesBlocked = categoriesBlocked,
                transferred = transferred,
                removed = removed ?: 0,
                completedFolders = completedFolders,
                deferredDirectories = deferredDirectories,
            )
        }
    }
}
