/*
 * Pairs each sync option with a short label and a description that names the peer being synced.
 */
package app.obvoto.shared.screens

internal enum class SyncPeerPreference(val label: String) {
    ENABLED("Enable device sync"),
    WHEN_APP_OPENS("Sync when app opens");

    fun description(peerName: String): String = when (this) {
        ENABLED -> "Enable sync with $peerName"
        WHEN_APP_OPENS -> "Sync when app opens with $peerName"
    }
}
