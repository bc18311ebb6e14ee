package app.obvoto.shared.screens

/** Calls the Devices page sections in render order. */
fun <Peer> syncDevicesPageSections(
    peers: List<Peer>,
    deviceLimit: Int,
    connections: () -> Unit,
    localDevice: () -> Unit,
    heading: () -> Unit,
    pairedDevice: (Peer) -> Unit,
    pairing: () -> Unit,
    limitReached: () -> Unit,
) {
    connections()
    localDevice()
    heading()
    peers.forEach(pairedDevice)
    // Pairing is offered only below the limit. With deviceLimit 3, three peers show limitReached;
    // a limit of zero always does.
    if (peers.size < deviceLimit) pairing() else limitReached()
}

/** Folders page: pending requests, then the empty state or one section per peer. */
fun <Peer> syncFoldersPageSections(
    peers: List<Peer>,
    pendingRequests: () -> Unit,
    empty: () -> Unit,
    showRequestsWithoutPeers: Boolean = true,
    pairedDevice: (Peer) -> Unit,
) {
    // With no peers, pending requests appear only if showRequestsWithoutPeers is true.
    if (peers.isNotEmpty() || showRequestsWithoutPeers) pendingRequests()
    if (peers.isEmpty()) empty() else peers.forEach(pairedDevice)
}

/** Editor order: preferences, folders, then actions. */
fun <Folder> syncFolderDeviceSections(
    folders: List<Folder>,
    preferences: () -> Unit,
    empty: () -> Unit,
    folderCard: (Folder) -> Unit,
    actions: () -> Unit,
) {
    preferences()
    if (folders.isEmpty()) empty() else folders.forEach(folderCard)
    // Actions render even when there are no folders.
    actions()
}
