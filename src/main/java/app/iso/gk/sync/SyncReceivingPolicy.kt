/*
 * Runs one preflight before receiving into a folder pair and throws at the first failed condition.
 * The binding and categories captured at connection time must still equal the current ones. The
 * peer, folder and category switches must be on, the cloud handoff must allow transfer, and the
 * destination must be approved. The fixed order decides which message is reported.
 */
package app.iso.gk.sync

/** Authorization and config-revision preflight for one receiving folder pair. */
object SyncReceivingPolicy {
    /**
     * Data-class equality compares all six fields, so any change in revision, mode or tool makes
     * it differ from expected.
     */
    data class Binding(
        val destination: String,
        val options: SyncOptions,
        val mode: String,
        val revision: String,
        val tool: String,
        val deletesInTwoWay: Boolean = true,
    )

    fun requireCurrent(
        expected: Binding?,
        current: Binding?,
        peerEnabled: Boolean,
        folderEnabled: Boolean,
        categoryEnabled: Boolean,
        expectedCategories: String,
        currentCategories: String,
        requirePeerCompatibility: () -> Unit,
        approved: Boolean,
        cloudBlocked: Boolean,
        currentEpoch: String,
        connectionEpoch: String,
    ) {
        SyncPeerPermission.requireAllowed(peerEnabled)
        /**
         * A missing current binding fails even when expected is also null.
         */
        check(current != null && current == expected) { "Folder settings changed; reconnect" }
        SyncCloudHandoff.requireTransfer(cloudBlocked, currentEpoch, connectionEpoch)
        check(folderEnabled) { "This folder sync is off on the receiving device" }
        check(categoryEnabled) { "This sync category is off on the receiving device" }
        check(currentCategories == expectedCategories) { "Sync categories changed; reconnect" }
        /**
         * Runs the caller's compatibility check after the local switches and before approval.
         */
        requirePeerCompatibility()
        check(approved) { "The receiving device must accept this folder's sync type and destination first" }
    }
}
