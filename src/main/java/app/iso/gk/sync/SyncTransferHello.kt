/*
 * Holds the identity and capability fields a peer sends when it opens a transfer, and checks them
 * against the saved pairing. exchange sends the caller's metadata merged with these fields, reads
 * one reply and rejects it through SyncTransferWelcome.requireAccepted. read rebuilds an instance
 * using the same keys that fields writes.
 */
package app.iso.gk.sync

internal data class SyncTransferHello(val pairId: String, val share: String, val deviceId: String, val sourceRoot: String = "", val cloudEpoch: String = "", val fileTrace: Boolean = false, val keepAlive: Boolean = false, val persistentControl: Boolean = false) {
    val controlOnly: Boolean get() = persistentControl && share.isBlank()

    fun requireIdentity(authenticatedPair: String, savedDevice: String) {
        require(pairId == authenticatedPair) { "Sync pairing identity does not match" }
        // A blank device id on either side skips this check, while the pair id must always match.
        require(deviceId.isBlank() || savedDevice.isBlank() || deviceId == savedDevice) { "Sync device identity does not match this pairing" }
    }

    fun fields(): Map<String, Any?> = mapOf("id" to pairId, "share" to share, "deviceId" to deviceId, "sourceRoot" to sourceRoot, "cloudEpoch" to cloudEpoch, "fileTrace" to fileTrace, "keepAlive" to keepAlive, "persistentControl" to persistentControl)
    fun <Reply> exchange(metadata: Map<String, Any?>, send: (Map<String, Any?>) -> Unit, receive: () -> Reply, accepted: (Reply) -> Boolean, rejection: (Reply) -> String): Reply = run {
        // Where keys are duplicated, the hello fields override the caller's metadata.
        send(metadata + fields())
        receive().also { SyncTransferWelcome.requireAccepted(accepted(it), rejection(it)) }
    }

    companion object {
        fun requireCurrentKey(authenticatedKey: String, savedKey: String) = check(authenticatedKey.isNotBlank() && authenticatedKey == savedKey) { "Pair changed; reconnect" }
        fun read(text: (String) -> String, flag: (String) -> Boolean) = SyncTransferHello(text("id"), text("share"), text("deviceId"), text("sourceRoot"), text("cloudEpoch"), flag("fileTrace"), flag("keepAlive"), flag("persistentControl"))
    }
}
