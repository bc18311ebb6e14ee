package app.iso.gk.sync

/**
 * Host of the Internet Sync service. It comes from the system property "obvoto.syncHost" (debug
 * builds may use "obvoto.syncHostDebug"); without one the Internet route is unavailable.
 */
object SyncServiceEndpoint {
    fun host(debug: Boolean): String =
        (if (debug) System.getProperty("obvoto.syncHostDebug") else null)
            ?: System.getProperty("obvoto.syncHost").orEmpty()
}
