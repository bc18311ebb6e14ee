package app.obvoto.shared.screens

/** Form state for the sync folder endpoints editor. */
data class SyncFolderEndpointsForm(
    val name: String,
    val nameEnabled: Boolean,
    val peerName: String,
    val destination: String,
    val localPath: String,
    val selectedId: String,
    val choices: List<SyncDestinationChoice>,
    val expanded: Boolean,
    val onName: (String) -> Unit,
    val onPick: (SyncDestinationChoice) -> Unit,
    val onExpand: (() -> Unit)?,
    val showDestinationButton: Boolean = false,
    val destinationHelp: String? = null,
    val receivingFolder: SyncReceivingFolderForm? = null,
)
