/*
 * A sync run keyed by peer and an optional folder.
 */
package app.obvoto.shared.screens

data class SyncRunTarget(
    val peer: String,
    val folder: String? = null,
) {
    /**
     * A null folder covers every folder of that peer, so the check is one-way.
     */
    fun includes(other: SyncRunTarget): Boolean =
        peer == other.peer && (folder == null || folder == other.folder)

    companion object {
        fun active(busy: Boolean, peer: String, folder: String): SyncRunTarget? =
            if (busy && peer.isNotBlank() && folder.isNotBlank()) SyncRunTarget(peer, folder) else null
    }
}
