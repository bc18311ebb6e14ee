package app.iso.gk.sync

import app.iso.gk.utils.RenamePolicy

/**
 * Checks used when a peer proposes a sync folder: whether a name is allowed, whether the selected
 * folder is the requested one, and whether an accepted destination matches what was offered.
 */
internal fun validSyncFolderName(name: String) = RenamePolicy.isValid(name) &&
    !name.startsWith(".obvoto-sync")

internal fun selectedIsReceivingFolder(selectedName: String?, requestedName: String) =
    validSyncFolderName(requestedName) && selectedName == requestedName

/**
 * Deletion consent must be true exactly when the offered mode is "TWO_WAY" and false otherwise, so
 * a null never matches.
 */
internal fun syncAcceptedDestinationMatches(
    destination: String,
    advertisedDestinations: Set<String>,
    offeredMode: String,
    acceptedMode: String,
    optionsMatch: Boolean,
    acceptedTwoWayDeletion: Boolean?
) = destination.isNotBlank() && destination.length <= 100 &&
    destination in advertisedDestinations && acceptedMode == offeredMode && optionsMatch &&
    acceptedTwoWayDeletion == (offeredMode == "TWO_WAY")
