/*
 * Accumulates delete results for one combined message; each add pushes dueAt 5000 ms past the
 * given time.
 */
package app.iso.gk.utils

class DeleteSuccessBatch {
    val keys = linkedSetOf<String>()
    var recycled = 0; private set
    var permanent = 0; private set
    val count get() = recycled + permanent
    var dueAt = 0L; private set
    /**
     * Keys already in the set add nothing, so adding [a, b] after [a] raises recycled by only 1.
     */
    fun add(recycleKeys: List<String>, count: Int, now: Long) { if (recycleKeys.isEmpty()) permanent += count.coerceAtLeast(0) else { val before = keys.size; keys += recycleKeys; recycled += keys.size - before }; dueAt = now + 5_000L }
    fun ready(now: Long) = count > 0 && now >= dueAt
    fun message(): String = buildList {
        if (recycled > 0) add("$recycled ${if (recycled == 1) "item" else "items"} moved to Recycle Bin")
        if (permanent > 0) add("$permanent ${if (permanent == 1) "item" else "items"} permanently deleted")
    }.joinToString(" · ")
}
