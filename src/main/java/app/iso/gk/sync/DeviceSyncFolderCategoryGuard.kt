package app.iso.gk.sync

internal class DeviceSyncFolderCategoryGuard(
    private val quick: String,
    private val peerId: String,
    private val categoryValidation: SyncRevisionGate,
    private val chosen: SyncFolders.Folder,
    private val categorySignature: String
) : () -> Unit {
    /**
     * Holds the category check arguments so handleCategoryGuard can run later as a plain callback.
     */
    override fun invoke() {
        DeviceSync.handleCategoryGuard(quick, peerId, categoryValidation, chosen, categorySignature)
    }
}
