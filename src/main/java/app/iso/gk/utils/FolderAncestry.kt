/*
 * Answers whether a node, or any ancestor reached through parentOf, satisfies matches. Every
 * verdict is cached in results, so later queries that share an ancestry chain can stop early.
 */
package app.iso.gk.utils

internal class FolderAncestry<K : Any>(
    private val parentOf: (K) -> K?,
    private val matches: (K) -> Boolean,
) {
    private val results = LinkedHashMap<K, Boolean>()

    fun containsMatch(id: K): Boolean {
        results[id]?.let { return it }
        if (matches(id)) {
            results[id] = true
            return true
        }

        var parent = parentOf(id)
        if (parent == null) {
            results[id] = false
            return false
        }

        // A cached verdict for the parent settles this node without walking any further up.
        results[parent]?.let { parentMatches ->
            results[id] = parentMatches
            return parentMatches
        }

        // visited also ends the walk on a cycle, which yields false. Every node walked gets the
        // final verdict: for a chain a→b→c where only c matches, a, b and c are all cached as
        // true.
        val visited = mutableSetOf<K>(id)
        var matched = false
        while (parent != null && visited.add(parent)) {
            val parentMatches = results[parent]
            if (parentMatches != null) {
                matched = parentMatches
                break
            }
            if (matches(parent)) {
                matched = true
                break
            }
            parent = parentOf(parent)
        }

        visited.forEach { results[it] = matched }
        return matched
    }
}
