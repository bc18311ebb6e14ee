/*
 * Restores one item from the recycle bin, returning the Boolean outcome or any thrown exception
 * wrapped in a Result.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.restoreFromRecycleBin

internal class RestoreFromBinTask(
    private val fragment: PaneMediaViewerFragment,
    private val item: MediaItemObj
) {
    operator fun invoke(): Result<Boolean> = runCatching {
        restoreFromRecycleBin(fragment.requireContext(), item)
    }
}
