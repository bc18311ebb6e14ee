/*
 * Builds an inbox row from a field lookup, rejecting the row if any of its four fields is missing
 * or blank. It matches the row's pair id against a list of peers and decides whether the row can
 * be claimed.
 */
package app.iso.gk.sync

internal class SyncInternetRunInboxRow private constructor(
    val id: String,
    private val pairId: String,
    internal val role: String,
    val payload: String,
) {
    fun <Peer> pairedPeer(peers: Iterable<Peer>, idFor: (Peer) -> String): Peer? =
        peers.firstOrNull { idFor(it) == pairId }

    fun canClaim(peerEnabled: Boolean, blocked: () -> Boolean): Boolean =
        role == "cloud" && peerEnabled && !blocked()

    companion object {
        fun read(field: (String) -> String?): SyncInternetRunInboxRow? {
            // Returns null at the first absent or blank field, without reading later fields.
            val id = field("id")?.takeIf { it.isNotBlank() } ?: return null
            val pairId = field("pairId")?.takeIf { it.isNotBlank() } ?: return null
            val role = field("role")?.takeIf { it.isNotBlank() } ?: return null
            val payload = field("payload")?.takeIf { it.isNotBlank() } ?: return null
            return SyncInternetRunInboxRow(id, pairId, role, payload)
        }
    }
}
