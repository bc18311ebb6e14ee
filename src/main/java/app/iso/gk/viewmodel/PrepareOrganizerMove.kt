/*
 * Builds a PreparedMove for an organizer run, keeping every item with no filtering.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.ScanTransferGuard

internal fun MoveMediaViewModel.prepareOrganizerMove(
    items: List<MediaItemObj>,
    destination: String,
    destinationFolders: Map<String, String>
): MoveMediaViewModel.PreparedMove {
    // LinkedHashSet keeps the ids in item order and drops duplicates.
    val ids = items.mapTo(LinkedHashSet()) { it.id }
    // Negative sizes add nothing to bytes, so sizes 10 and -1 sum to 10.
    return MoveMediaViewModel.PreparedMove(
        items = items,
        ids = ids,
        scope = ScanTransferGuard.mutationScope(items, destination, destinationFolders),
        bytes = items.sumOf { it.size.coerceAtLeast(0L) }
    )
}
