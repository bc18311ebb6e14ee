/*
 * Tracks two-minute cool-downs for pairing requests, scoped to the token last passed to allow.
 * route turns a request path into a Route, allow checks it, denied blocks it, and recovered
 * unblocks it. A new token clears all blocks, and denied and recovered ignore any other token.
 */
package app.iso.gk.sync

internal class SyncPairAccessRetry(
    private val now: () -> Long
) {
    private var credential: String? = null
    private val deniedUntil = mutableMapOf<Route, Long>()
    private val repairedUntil = mutableMapOf<String, Long>()

    fun route(path: String, signalPair: String?): Route? = when {
        path == "/signals" && !signalPair.isNullOrBlank() -> Route(signalPair, "offer")
        path.startsWith("/pairs/") && path.endsWith("/turn") ->
            Route(path.removePrefix("/pairs/").removeSuffix("/turn"), "relay")
        else -> null
    }

    /**
     * Expired entries are purged before the lookup, so a block ends on its own once its time
     * passes even if recovered is never called.
     */
    fun allow(route: Route, token: String): Boolean {
        if (credential != token) {
            credential = token
            deniedUntil.clear()
            repairedUntil.clear()
        }
        val time = now()
        deniedUntil.entries.removeAll { it.value <= time }
        repairedUntil.entries.removeAll { it.value <= time }
        return route !in deniedUntil
    }

    fun denied(route: Route, token: String): Boolean {
        if (credential != token) return false
        // Two-minute cool-down for the denied route and its pair
        val until = now() + 120_000L
        deniedUntil[route] = until
        // Returns true only for the first denial of a pair within its cool-down. For example, an
        // offer denied at 0 returns true, and a relay on the same pair denied at 30000 returns
        // false.
        if ((repairedUntil[route.pair] ?: Long.MIN_VALUE) > now()) return false
        repairedUntil[route.pair] = until
        return true
    }

    fun recovered(route: Route, token: String) {
        if (credential == token) deniedUntil.remove(route)
    }

    internal data class Route(
        val pair: String,
        val operation: String
    )
}
