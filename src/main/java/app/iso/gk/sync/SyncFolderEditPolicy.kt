/*
 * Decides whether a folder's settings may be edited. A pending Cloud change blocks every edit and
 * is checked first. A folder received from the Cloud device may be saved only with settings
 * identical to the saved ones, and never edited from the Cloud side.
 */
package app.iso.gk.sync

object SyncFolderEditPolicy {
    data class Settings(
        val mode: String, val destination: String, val connection: String,
        val options: SyncOptions, val useDefaults: Boolean, val scheduleHours: Int?
    )

    /**
     * A received folder that is also a handoff draft is treated as locally managed.
     */
    fun managedByPeer(received: Boolean, handoffDraft: Boolean = false): Boolean =
        received && !handoffDraft

    fun requireSave(received: Boolean, handoffPending: Boolean,
                    saved: Settings, draft: Settings) {
        requireStableOwnership(handoffPending)
        // Data-class equality compares all six fields, including `options`, so saving unchanged
        // settings on a peer-managed folder still passes.
        check(!managedByPeer(received) || saved == draft) {
            "The Cloud device manages this folder's settings"
        }
    }

    fun requireCloudEdit(received: Boolean, handoffPending: Boolean) {
        requireStableOwnership(handoffPending)
        check(!managedByPeer(received)) {
            "The Cloud device manages this folder's settings"
        }
    }

    private fun requireStableOwnership(handoffPending: Boolean) {
        check(!handoffPending) {
            "Finish or decline this folder’s Cloud change before editing it"
        }
    }
}
