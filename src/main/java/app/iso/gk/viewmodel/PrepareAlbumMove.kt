package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.ScanTransferGuard

private fun MoveMediaViewModel.prepareAlbumMove(
    selection: List<MediaItemObj>,
    targetFolderPath: String,
    copy: Boolean
): MoveMediaViewModel.PreparedMove {
    // A move drops items already in the target folder; a copy keeps them.
    val preparedItems = selection
        .filter { copy || it.folderPath != targetFolderPath }
        .map { it.copy() }
    // Ids, scope and bytes all come from the filtered list, so dropped items are not counted.
    return MoveMediaViewModel.PreparedMove(
        items = preparedItems,
        requestedIds = preparedItems.mapTo(LinkedHashSet()) { it.id },
        transferScope = ScanTransferGuard.mutationScope(preparedItems, targetFolderPath),
        requestedBytes = preparedItems.sumOf { it.size.coerceAtLeast(0L) }
    )
}
