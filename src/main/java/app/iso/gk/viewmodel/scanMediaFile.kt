/*
 * Files whose URI string is not in pendingKeys, or that were removed, yield null without any work.
 * Other files are fingerprinted inside WorkCoordinator.scan under the view model's diagnosticId.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateFingerprintCache
import app.iso.gk.utils.DuplicateScanMemoryBudget
import app.iso.gk.utils.VideoSimilarity
import app.iso.gk.utils.WorkCoordinator

internal suspend fun DuplicateFinderViewModel.scanMediaFile(
    media: MediaItemObj,
    pendingKeys: Set<String>,
    cache: DuplicateFingerprintCache,
    memoryBudget: DuplicateScanMemoryBudget
): Pair<VideoSimilarity.Print?, Boolean>? {
    if (media.uri.toString() !in pendingKeys || wasRemoved(media.id)) return null
    return WorkCoordinator.scan(diagnosticId) {
        fingerprintMediaFile(media, cache, memoryBudget)
    }
}
