/*
 * Builds a PreparedMove for an album transfer from the selected items.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.ScanTransferGuard

internal fun MoveMediaViewModel.prepareAlbumMove(
    selection: List<MediaItemObj>,
    targetFolderPath: String,
    copy: Boolean
): MoveMediaViewModel.PreparedMove {
    // Unless copying, items already in the target folder are dropped; moving three items where one
    // already sits in targetFolderPath yields two. Each kept item is copied.
    val preparedItems = selection
        .filter { copy || it.folderPath != targetFolderPath }
        .map { it.copy() }
    // Negative sizes count as zero in the byte total.
    return MoveMediaViewModel.PreparedMove(
        items = preparedItems,
        ids = preparedItems.mapTo(LinkedHashSet()) { it.id },
        scope = ScanTransferGuard.mutationScope(preparedItems, targetFolderPath),
        bytes = preparedItems.sumOf { it.size.coerceAtLeast(0L) }
    )
}
