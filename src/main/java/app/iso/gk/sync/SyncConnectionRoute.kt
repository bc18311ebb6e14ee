/*
 * Works out which sync transport a folder or request should use, and opens a session over it.
 * automaticDefault and displayedDefault choose the default route to show. preferred and forFolder
 * pick a route from a folder override, an inherited cloud or local default, or a saved peer route,
 * and check it against SyncConnectionChoices.items. open then dispatches on that route through
 * caller-supplied callbacks, so the object keeps no state of its own.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

object SyncConnectionRoute {
    /**
     * Any other saved value, including null or INTERNET, becomes WIFI, so this never returns null.
     */
    fun automaticDefault(saved: String?): String? {
        return if (saved == "TAILSCALE" ||
            saved == "BLUETOOTH"
        ) {
            saved
        } else {
            "WIFI"
        }
    }

    fun displayedDefault(
        saved: String?,
        wifiAvailable: Boolean,
        internetAvailable: Boolean
    ): String? {
        val automatic = automaticDefault(saved)
        // Only a WIFI default is shown as INTERNET, and only when WiFi is down while internet is
        // up; a saved TAILSCALE is shown as it is.
        return if (automatic == "WIFI" &&
            !wifiAvailable &&
            internetAvailable
        ) {
            "INTERNET"
        } else {
            automatic
        }
    }

    fun preferred(
        folderOverride: String?,
        localCloud: Boolean?,
        cloudDefault: String?,
        localDefault: String?,
        savedPeerRoute: String?
    ): String {
        // Only false picks the cloud default; true and null both inherit the local default.
        val inherited = if (localCloud == false) cloudDefault else localDefault
        // A blank override counts as absent, and a selection missing from the known choices falls
        // back to WIFI.
        val selected = folderOverride?.takeIf(String::isNotBlank)
            ?: inherited
            ?: savedPeerRoute
        return SyncConnectionChoices.items
            .firstOrNull { it.id == selected }
            ?.id
            ?: "WIFI"
    }

    fun forFolder(
        received: Boolean,
        folderOverride: String?,
        cloudDefault: String?,
        localDefault: String?,
        savedPeerRoute: String?
    ): String {
        // A received folder inherits cloudDefault; any other folder inherits localDefault.
        return preferred(
            folderOverride = folderOverride,
            localCloud = !received,
            cloudDefault = cloudDefault,
            localDefault = localDefault,
            savedPeerRoute = savedPeerRoute
        )
    }

    /**
     * For example, [WIFI, TAILSCALE] gives WIFI, while [WIFI, BLUETOOTH] and an empty list give
     * null.
     */
    fun localRequestRoute(routes: List<String>): String? {
        if (routes.isNotEmpty() &&
            routes.all { it == "BLUETOOTH" }
        ) {
            return "BLUETOOTH"
        }
        return routes.firstOrNull()?.takeIf { route ->
            routes.all {
                it == "WIFI" || it == "TAILSCALE"
            }
        }
    }

    fun <Session> open(
        route: String,
        known: Endpoint?,
        wifiAvailable: () -> Boolean,
        internetFallback: () -> Boolean,
        discover: (Set<Endpoint>) -> Iterable<Endpoint>,
        beforeDiscoveryAttempt: () -> Unit = {},
        connect: (Endpoint, Boolean) -> Session, // second param: fromDiscovery
        internet: () -> Session,
        unavailable: () -> Exception,
        bluetooth: () -> Session? = { null }
    ): Session {
        if (route == "BLUETOOTH") {
            return bluetooth() ?: throw unavailable()
        }
        if (route == "INTERNET") return internet()
        // With WiFi down, automatic WiFi skips the known endpoint and goes straight to the
        // internet fallback.
        if (
            route == "WIFI" &&
            !wifiAvailable()
        ) {
            return if (internetFallback()) internet() else throw unavailable()
        }

        var lastError: Exception? = null
        // Holds every endpoint tried in both rounds; discover receives it so it can exclude them,
        // and no endpoint is connected twice.
        val attempted = linkedSetOf<Endpoint>()
        // Automatic WiFi tries the saved address before discovery. If that
        // saved address refuses, it is skipped and discovery browses again
        // before falling back to the internet transport.
        val discoveryRounds = if (route == "WIFI") {
            listOf(false, true)
        } else {
            // Other routes, such as TAILSCALE, get only the known-endpoint round, so without a
            // known endpoint they fail with unavailable.
            listOf(false)
        }
        for (fromDiscovery in discoveryRounds) {
            val candidates = if (fromDiscovery) {
                discover(attempted.toSet())
            } else {
                listOfNotNull(known)
            }
            for (endpoint in candidates) {
                if (!attempted.add(endpoint)) continue
                if (fromDiscovery) beforeDiscoveryAttempt()
                try {
                    return connect(endpoint, fromDiscovery)
                } catch (error: Exception) {
                    // These errors abort at once; any other failure is remembered and the next
                    // candidate is tried.
                    if (error is CancellationException ||
                        error is SyncTransferCompatibilityException
                    ) {
                        throw error
                    }
                    lastError = error
                }
            }
        }
        // After every endpoint fails, only WIFI falls back to internet; other routes rethrow the
        // last error, or unavailable when nothing was tried.
        if (route != "WIFI" || !internetFallback()) {
            throw lastError ?: unavailable()
        }
        return internet()
    }

    /**
     * Data-class equality lets the attempted set tell endpoints apart by host and port.
     */
    data class Endpoint(
        val host: String,
        val port: Int
    )
}
