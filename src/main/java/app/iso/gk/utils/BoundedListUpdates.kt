/*
 * Swaps a held list for a new one and reports the old list, the new list and an optional DiffUtil
 * result through onApplied. submit takes one of three paths. It can swap at once with no diff. It
 * can swap with no diff on the foreground executor when a large change is not sparse. Otherwise it
 * runs a full DiffUtil pass on the background executor and hands the result to the foreground
 * executor. Each submit numbers itself from generation, and apply drops any result that is no
 * longer the newest.
 */
package app.iso.gk.utils

import androidx.recyclerview.widget.DiffUtil
import java.util.Collections
import java.util.concurrent.Executor
import kotlin.math.abs

/**
 * Applies list replacements by computing DiffUtil work away from the main
 * thread, with a diff-free replacement for very large result changes.
 */
class BoundedListUpdates<T : Any>(
    private val callback: DiffUtil.ItemCallback<T>,
    private val background: Executor,
    private val foreground: Executor,
    private val onApplied: (List<T>, List<T>, DiffUtil.DiffResult?) -> Unit,
) {
    /**
     * Bumped by every submit, including one that returns early, so a background result from any
     * older call is discarded when it reaches apply.
     */
    private var generation = 0
    /**
     * The list object last passed in and applied, possibly null. It is compared by identity, so
     * resubmitting the same instance does nothing beyond cancelling pending work.
     */
    private var submittedList: List<T>? = null

    var currentList: List<T> = emptyList()
        private set

    fun submit(list: List<T>?) {
        generation += 1
        val request = generation
        if (list === submittedList) return
        // Wraps the caller's list without copying it, and a null submit becomes an empty list.
        val nextList = list?.let(Collections::unmodifiableList) ?: emptyList()
        val oldList = currentList
        // With one side empty, or with sizes of 10 and 4,100 (a difference of 4,090), no diff is
        // computed and apply runs directly on the calling thread.
        if (oldList.isEmpty() || nextList.isEmpty() ||
            abs(oldList.size - nextList.size) > MAX_DIFF_ITEMS
        ) {
            apply(request, list, nextList, oldList, diff = null)
            return
        }

        background.execute {
            // Lists of 3,000 items each total 6,000, which is over the limit, so the diff only
            // runs if hasSparseEdits finds a few nearby edits.
            if (oldList.size.toLong() + nextList.size > MAX_DIFF_ITEMS &&
                !hasSparseEdits(oldList, nextList)
            ) {
                foreground.execute { apply(request, list, nextList, oldList, diff = null) }
                return@execute
            }
            // The false argument turns move detection off, and each callback maps positions into
            // the captured old and new lists.
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = oldList.size

                override fun getNewListSize() = nextList.size

                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int,
                ) = this@BoundedListUpdates.callback.areItemsTheSame(
                    oldList[oldItemPosition],
                    nextList[newItemPosition],
                )

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int,
                ) = this@BoundedListUpdates.callback.areContentsTheSame(
                    oldList[oldItemPosition],
                    nextList[newItemPosition],
                )

                override fun getChangePayload(
                    oldItemPosition: Int,
                    newItemPosition: Int,
                ) = this@BoundedListUpdates.callback.getChangePayload(
                    oldList[oldItemPosition],
                    nextList[newItemPosition],
                )
            }, false)
            foreground.execute { apply(request, list, nextList, oldList, diff) }
        }
    }

    /**
     * Walks both lists in step using callback.areItemsTheSame. On a mismatch it looks up to 32
     * items ahead in each list for the other side's current item. It takes the nearer match,
     * choosing the removal on a tie, and counts the skipped items as edits. For old [A,B,C] and
     * new [A,C], B counts as one removal and the result is true.
     */
    private fun hasSparseEdits(oldList: List<T>, nextList: List<T>): Boolean {
        val maxSparseDistance = 32
        val maxSparseEdits = 64
        var oldIndex = 0
        var nextIndex = 0
        var edits = 0
        while (oldIndex < oldList.size && nextIndex < nextList.size) {
            if (callback.areItemsTheSame(oldList[oldIndex], nextList[nextIndex])) {
                oldIndex += 1
                nextIndex += 1
                continue
            }

            var removalMatch = -1
            var insertionMatch = -1
            for (offset in 1..maxSparseDistance) {
                if (oldIndex + offset < oldList.size &&
                    callback.areItemsTheSame(oldList[oldIndex + offset], nextList[nextIndex])
                ) {
                    removalMatch = offset
                }
                if (nextIndex + offset < nextList.size &&
                    callback.areItemsTheSame(oldList[oldIndex], nextList[nextIndex + offset])
                ) {
                    insertionMatch = offset
                }
                if (removalMatch >= 0 || insertionMatch >= 0) break
            }
            // When neither list has a counterpart within 32 items, the change is treated as not
            // sparse.
            if (removalMatch < 0 && insertionMatch < 0) return false
            if (removalMatch >= 0 && (insertionMatch < 0 || removalMatch <= insertionMatch)) {
                oldIndex += removalMatch
                edits += removalMatch
            } else {
                nextIndex += insertionMatch
                edits += insertionMatch
            }
            if (edits > maxSparseEdits) return false
        }
        // Items left over after one list runs out also count as edits, so old [A] against new [A]
        // plus 64 more items gives exactly 64 and still passes.
        return oldList.size - oldIndex + nextList.size - nextIndex + edits <= maxSparseEdits
    }

    private fun apply(
        request: Int,
        source: List<T>?,
        next: List<T>,
        oldList: List<T>,
        diff: DiffUtil.DiffResult?,
    ) {
        if (request != generation) return
        submittedList = source
        currentList = next
        onApplied(oldList, next, diff)
    }

    companion object {
        const val MAX_DIFF_ITEMS = 4_000
    }
}
