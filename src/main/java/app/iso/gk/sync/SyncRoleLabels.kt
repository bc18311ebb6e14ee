/*
 * Turns per-folder received flags, or a saved fallback, into ordered Cloud and Node role labels.
 */
package app.iso.gk.sync

object SyncRoleLabels {
    private val order = listOf("Cloud", "Node")

    fun roles(folderReceived: List<Boolean>, savedLocalCloud: Boolean?, local: Boolean): List<String> {
        // Flags are negated; with local true, [true, false] gives both roles, and an empty list
        // with a null fallback gives none.
        val selected = if (folderReceived.isEmpty()) listOfNotNull(savedLocalCloud) else folderReceived.map { !it }
        return order.filter { role -> selected.any { (if (local) it else !it) == (role == "Cloud") } }
    }

    fun suffix(roles: Iterable<String>): String {
        val values = roles.toSet()
        return order.filter(values::contains).joinToString(" / ").let { if (it.isEmpty()) "" else " · $it" }
    }

    fun managedByPeer(roles: List<String>) = roles == listOf("Cloud")
}
