/*
 * Pure rules for reading a flattened UI node list, where each node names its parent by index, with
 * no Android dependencies. cacheButton and storageRow both start from nodes whose normalized text
 * matches a label set, then climb the parent chain to find something to press. targetVisible
 * checks whether a label is on screen, and the last two functions give timing rules.
 */
package app.iso.gk.cache

object CacheCleanerRules {
    /**
     * Label sets are compared against normalize output, so they should already be trimmed,
     * lowercased and single-spaced.
     */
    data class Labels(val cache: Set<String>, val storage: Set<String>)
    data class Node(
        val parent: Int,
        val text: String,
        val clickable: Boolean,
        val enabled: Boolean,
        val path: List<Int>,
        val role: String = "",
        val id: String = "",
        val scrollable: Boolean = false
    )
    data class Match(val index: Int, val enabled: Boolean)

    fun normalize(value: String): String =
        value.trim().lowercase().replace(Regex("\\s+"), " ")

    /**
     * For example, a text node at index 5 with parent 3, where node 3 is clickable with role
     * "android.widget.Button": node 3's subtree is {3, 5}. Its non-blank texts are just "clear
     * cache", so the result is Match(3, enabled of node 3).
     */
    fun cacheButton(nodes: List<Node>, labels: Labels): Match? {
        fun buttonLike(node: Node): Boolean =
            node.role.endsWith("Button") ||
            node.id.substringAfterLast('/') in setOf("button1", "button2", "clear_cache_button", "button_clear_cache", "clear_cache_btn", "clear_cache")
        for (idx in nodes.indices) {
            if (normalize(nodes[idx].text) !in labels.cache) continue
            var cursor = idx
            // Checks the labelled node plus up to three ancestors; a parent of -1 or out of range
            // makes getOrNull return null and ends the climb.
            repeat(4) {
                nodes.getOrNull(cursor)?.let { node ->
                    if (node.clickable && buttonLike(node)) {
                        // Collects every node whose parent chain, itself included, reaches cursor
                        // within 52 steps, which gives the button's subtree.
                        val subtreeLabels = nodes.indices.filter { candidate ->
                            var current = candidate
                            repeat(52) {
                                if (current == cursor) return@filter true
                                current = nodes.getOrNull(current)?.parent ?: -1
                            }
                            false
                        }.map { normalize(nodes[it].text) }.filter { it.isNotBlank() }
                        // The button is rejected if its subtree carries any other non-blank text,
                        // or no text at all.
                        if (subtreeLabels.isNotEmpty() && subtreeLabels.all { it in labels.cache }) return Match(cursor, node.enabled)
                        // Stay on the button instead of climbing past it.
                        return@let
                    }
                    cursor = node.parent
                }
            }
        }
        return null
    }

    fun storageRow(nodes: List<Node>, labels: Labels): Int? {
        for (idx in nodes.indices) {
            if (normalize(nodes[idx].text) !in labels.storage) continue
            var cursor = idx
            repeat(4) {
                nodes.getOrNull(cursor)?.let { node ->
                    if (node.clickable && node.enabled) return cursor
                    cursor = node.parent
                }
            }
        }
        return null
    }

    /**
     * Needs a whole-string match after normalization, not a substring match.
     */
    fun targetVisible(nodes: List<Node>, label: String): Boolean =
        nodes.any { normalize(it.text) == normalize(label) }

    // Pro runs without a pause between steps; others wait 900 ms.
    fun paceDelay(pro: Boolean): Long = if (pro) 0L else 900L

    // A pending run needs a timestamp, must not lie in the future, and
    // expires after ten minutes.
    fun pendingRunFresh(requested: Long, now: Long): Boolean =
        requested > 0 && now >= requested && now - requested <= 600_000L
}
