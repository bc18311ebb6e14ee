package app.iso.gk.sync

// Route classification for sync diagnostics. Only known segments reach the route, so ids and
// tokens in the path never do.
object SyncHttpDiagnostics {
    fun route(path: String): String {
        val parts = path.substringBefore('?').split('/').filter(String::isNotEmpty)
        val root = parts.firstOrNull() ?: return "unknown"
        if (root !in setOf("devices", "pairs", "requests", "signals", "invitations", "events")) return "unknown"
        if (parts.size == 1) return root
        // Index 1 holds the id and is never read; only the third segment can name an action. For
        // example, /pairs/abc/confirm gives pairs.confirm.
        val item = parts.getOrNull(2)
        val suffix = when (item) {
            "answer", "state", "changed", "copy", "join", "confirm" -> item
            else -> "item"
        }
        return "$root.$suffix"
    }

    fun fields(path: String, status: Int, method: String): Map<String, Any> = mapOf(
        "route" to route(path),
        "status" to status,
        "method" to method.takeIf { it in setOf("GET", "POST", "DELETE") }.orEmpty(),
    )
}
