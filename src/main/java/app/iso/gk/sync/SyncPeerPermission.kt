package app.iso.gk.sync

/** Local permission gate for syncing with a device. */
object SyncPeerPermission {
    /**
     * Same key string as SyncPeerControl.KEY.
     */
    const val KEY = "peerSyncEnabled"
    const val OFF_MESSAGE = "Sync with this device is off"

    /** Only an explicit false denies; an absent value counts as allowed. */
    fun allowed(value: Boolean?): Boolean = value != false

    fun requireAllowed(value: Boolean?) {
        // Throws IllegalStateException only on an explicit false.
        check(allowed(value)) { OFF_MESSAGE }
    }
}
