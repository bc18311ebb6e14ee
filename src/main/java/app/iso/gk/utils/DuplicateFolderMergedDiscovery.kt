/*
 * Forwards partial discovery results to the optional callback, combined with the items already
 * merged.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

internal class DuplicateFolderMergedDiscovery(
    private val onDiscovery: (suspend (() -> List<MediaItemObj>) -> Unit)?,
    private val merged: LinkedHashMap<String, MediaItemObj>
) {
    suspend operator fun invoke(
        partial: () -> List<MediaItemObj>
    ) {
        onDiscovery?.invoke {
            val mergedItems = merged.values + partial()
            // distinctBy keeps the first item for each uri, so entries already in merged win over
            // partial ones.
            mergedItems.distinctBy(MediaItemObj::uri)
        }
    }
}
