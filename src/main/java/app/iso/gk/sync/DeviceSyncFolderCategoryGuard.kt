package app.iso.gk.sync

internal class DeviceSyncFolderCategoryGuard(
    private val quick: String,
    private val peerId: String,
    private val categoryValidation: SyncRevisionGate,
    private val chosen: SyncFolders.Folder,
    private val categorySignature: String
) : () -> Unit {
    /**
     * Holds the category check arguments so categoryGuard can run later as a plain callback.
     */
    override fun invoke() {
        DeviceSync.categoryGuard(quick, peerId, categoryValidation, chosen, categorySignature)
    }
}
