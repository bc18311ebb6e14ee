/*
 * Collects folder sets from a tree: ancestors walked upward from several roots, and descendants
 * walked depth-first downward from one root.
 */
@file:JvmName("FolderAncestryKt")

package app.iso.gk.utils

fun <K> collectFolderAncestors(roots: Iterable<K>, parentOf: (K) -> K?): Set<K> {
    val result = LinkedHashSet<K>()
    for (root in roots) {
        var current: K? = root
        // Stopping when add fails skips any chain already walked from an earlier root and also
        // ends a cycle.
        while (current != null && result.add(current)) {
            current = parentOf(current)
        }
    }
    return result
}

fun <K : Any> collectFolderDescendants(root: K, childrenOf: (K) -> List<K>): Set<K> {
    val result = LinkedHashSet<K>()
    val pending = ArrayDeque<K>()
    pending.addLast(root)
    while (pending.isNotEmpty()) {
        val current = pending.removeLast()
        if (result.add(current)) {
            val children = childrenOf(current)
            // Children are pushed in reverse so the stack pops them in list order, which gives
            // pre-order output.
            for (index in children.indices.reversed()) {
                pending.addLast(children[index])
            }
        }
    }
    return result
}
