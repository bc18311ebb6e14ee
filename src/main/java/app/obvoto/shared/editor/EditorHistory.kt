/*
 * Undo and redo history held in Compose state, so readers of current, canUndo and canRedo are
 * notified when it changes. record drops any redo branch and evicts the oldest entry once limit is
 * exceeded.
 */
package app.obvoto.shared.editor

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf

class EditorHistory<T : Any>(initial: T? = null, private val limit: Int = Int.MAX_VALUE) {
    private val entries = mutableStateListOf<T>()
    private val position = mutableIntStateOf(-1)

    init {
        require(limit > 0)
        if (initial != null) entries += initial
        position.intValue = entries.lastIndex
    }

    val current: T? get() = entries.getOrNull(position.intValue)
    val canUndo: Boolean get() = position.intValue > 0
    val canRedo: Boolean get() = position.intValue < entries.lastIndex

    fun record(value: T) {
        // An equal value is skipped, so repeated records add no undo steps.
        if (value == current) return
        val next = position.intValue + 1
        if (next < entries.size) entries.subList(next, entries.size).clear()
        entries += value
        if (entries.size > limit) entries.removeAt(0)
        position.intValue = entries.lastIndex
    }

    fun undo(): T? = move(position.intValue - 1)
    fun redo(): T? = move(position.intValue + 1)
    fun rewind(): T? = move(0)

    private fun move(target: Int): T? {
        // An out-of-range target returns null and keeps the position; rewind jumps to the oldest
        // entry still kept.
        val value = entries.getOrNull(target) ?: return null
        position.intValue = target
        return value
    }
}
