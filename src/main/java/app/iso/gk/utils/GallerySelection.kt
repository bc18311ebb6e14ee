/*
 * Tracks which gallery keys are selected and sorts them into numbered groups, each made by a tap,
 * a range or a bulk call. Each key maps to one group id, and groups that lose their last key are
 * pruned from the creation order and the range-bound table. Range selection takes two steps:
 * startRange or a first selectRange sets an anchor, and the next selectRange fills every key
 * between anchor and target in a caller-supplied order. Each notified mutation bumps a Compose
 * state counter read by the observe wrappers and then calls onChanged; publishChanges later
 * reports keys added and removed since its last call.
 */
package app.iso.gk.utils

import androidx.compose.runtime.mutableIntStateOf

class GallerySelection {
    /**
     * Key to group id; a key reassigned to another group keeps its original position.
     */
    private val selected = LinkedHashMap<String, Long>()
    /**
     * Group ids in creation order; a set, so re-adding an id in selectRange keeps its place.
     */
    private val groupOrder = LinkedHashSet<Long>()
    /**
     * Per range group, the first and last key of the span in the caller's ordering.
     */
    private val rangeBounds = mutableMapOf<Long, Pair<String, String>>()
    /**
     * Last issued group id; it only grows, and clear does not reset it, so ids are not reused.
     */
    private var sequence = 0L
    var rangeMode: Boolean = true
        private set
    /**
     * Pending first endpoint of a range; null means the next selectRange starts a new one.
     */
    private var rangeAnchor: String? = null
    private var anchorGroup: Long? = null
    private var publishedKeys = emptySet<String>()
    var onChanged: (() -> Unit)? = null
        set(value) {
            // Attaching a listener forgets what was published, so its first publishChanges reports
            // every selected key as added.
            publishedKeys = emptySet()
            field = value
        }
    /**
     * Only the read dependency matters; the counter's value is never used.
     */
    private val revision = mutableIntStateOf(0)

    // Returns the key's group only when the key is the sole member of it.
    private fun singletonGroup( key: String): Long? {
        val id = selected[key] ?: return null
        // Example: with a and b both in group 4, this returns null for a.
        return id.takeIf { selected.values.count { v -> v == id } == 1 }
    }

    private fun newGroup(): Long {
        sequence++
        groupOrder += sequence
        return sequence
    }

    // Drops group order and range bounds for groups that no longer have selected keys.
    private fun prune() {
        val live = selected.values.toSet()
        groupOrder.retainAll(live)
        rangeBounds.keys.retainAll(live)
    }

    private fun notifyChanged() {
        revision.intValue++
        onChanged?.invoke()
    }

    // Reads the revision state so Compose readers recompose on changes.
    private inline fun <T> observe(read: () -> T): T {
        revision.intValue
        return read()
    }

    /**
     * These three readers register the Compose dependency; the other getters read state directly.
     */
    fun size(): Int = observe { selected.size }
    fun hasSelection(): Boolean = observe { selected.isNotEmpty() }
    fun isSelected( key: String): Boolean = observe { key in selected }
    fun groupId( key: String): Long? = selected[key]
    val groupIds get() = groupOrder.toList()

    fun setRangeMode(enabled: Boolean) {
        if (rangeMode == enabled) return
        rangeMode = enabled
        rangeAnchor = null
        anchorGroup = null
        notifyChanged()
    }

    /**
     * Example: published {a, b} and now {b, c} gives remove {a}, then add {c}.
     */
    fun publishChanges(remove: (Set<String>) -> Unit, add: (Set<String>) -> Unit) {
        val keys = selected.keys.toSet()
        remove(publishedKeys - keys)
        add(keys - publishedKeys)
        publishedKeys = keys
    }

    val keys: List<String>
        get() = selected.keys.toList()
    fun rangeBounds(id: Long) = rangeBounds[id]
    /**
     * Endpoints of every recorded range, deduplicated, so a one-key range adds one key.
     */
    val focusKeys: Set<String>
        get() = rangeBounds.values.flatMap { (a, b) -> listOf(a, b) }.toSet()

    fun toggle( key: String) {
        if (key in selected) {
            selected.remove(key)
            if (selected.isEmpty()) {
                rangeAnchor = null
                anchorGroup = null
            }
        } else {
            // A newly tapped key gets its own fresh group and cancels any pending range.
            selected[key] = newGroup()
            rangeAnchor = null
            anchorGroup = null
        }
        prune()
        notifyChanged()
    }

    fun startRange( key: String) {
        // Outside range mode no anchor is set, yet the key is still selected below.
        rangeAnchor = key.takeIf { rangeMode }
        anchorGroup = singletonGroup(key).takeIf { rangeMode }
        if (key !in selected) {
            val id = newGroup()
            selected[key] = id
            anchorGroup = id.takeIf { rangeMode }
            notifyChanged()
        }
    }

    fun selectRange( key: String,  orderedKeys: List<String>) {
        if (!rangeMode) return toggle(key)
        val end = orderedKeys.indexOf(key)
        if (end < 0) return
        // Null when there is no anchor or it is absent from this ordering; the target then becomes
        // the anchor instead.
        val start = rangeAnchor?.let(orderedKeys::indexOf)?.takeIf { it >= 0 }
        if (start == null) {
            rangeAnchor = key
            anchorGroup = singletonGroup(key)
            if (key !in selected) {
                selected[key] = newGroup()
                anchorGroup = selected[key]
                notifyChanged()
            }
            return
        }
        // Reuse the anchor's group when it was alone in it, so tapping then extending keeps one
        // group id.
        val id = anchorGroup ?: newGroup()
        rangeAnchor = null
        anchorGroup = null
        // Every key in the span is moved into this group, leaving its old one. Example: order [a,
        // b, c, d], anchor c, target a: a, b and c get the id and bounds become (a, c).
        for (index in minOf(start, end)..maxOf(start, end)) selected[orderedKeys[index]] = id
        rangeBounds[id] = orderedKeys[minOf(start, end)] to orderedKeys[maxOf(start, end)]
        groupOrder += id
        // Groups emptied by the move are dropped here.
        prune()
        notifyChanged()
    }

    fun select( key: String) {
        if (key !in selected) {
            selected[key] = newGroup()
            notifyChanged()
        }
    }

    fun selectAll( keys: Collection<String>) {
        val target = keys.toSet()
        if (target.isEmpty()) return
        // Null marks an unselected key. Example: a in group 3 and b unselected gives {3, null}, so
        // both move to a new group.
        val existing = target.map { selected[it] }.toSet()
        // Already selected together as one group.
        if (null !in existing && existing.size == 1) return
        val id = newGroup()
        target.forEach { selected[it] = id }
        rangeAnchor = null
        anchorGroup = null
        prune()
        notifyChanged()
    }

    fun replace( keys: Collection<String>) {
        val target = keys.toCollection(LinkedHashSet())
        if (selected.keys == target) return
        // Surviving keys keep their groups; only newcomers share one new group, created lazily so
        // none is made when nothing is added.
        selected.keys.retainAll(target)
        var group: Long? = null
        for (key in target) {
            if (key !in selected) {
                if (group == null) group = newGroup()
                selected[key] = group
            }
        }
        // A pending anchor survives only if its key is still in the target set.
        if (rangeAnchor !in target) rangeAnchor = null
        if (rangeAnchor == null) anchorGroup = null
        prune()
        notifyChanged()
    }

    fun removeGroup( id: Long) {
        val removed = selected.entries.removeAll { it.value == id }
        if (!removed) return
        // The anchor is kept only while its key is still selected.
        if (rangeAnchor == null || rangeAnchor !in selected) {
            rangeAnchor = null
            anchorGroup = null
        }
        prune()
        notifyChanged()
    }

    fun clear() {
        // Unlike the other mutators, this restores range mode and notifies only when keys were
        // actually removed.
        rangeMode = true
        rangeAnchor = null
        anchorGroup = null
        groupOrder.clear()
        rangeBounds.clear()
        if (selected.isNotEmpty()) {
            selected.clear()
            notifyChanged()
        }
    }
}
