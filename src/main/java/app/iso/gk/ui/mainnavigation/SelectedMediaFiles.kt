/*
 * Collects the fragment's selected keys as paths and, with the application context, asks
 * SelectionMediaFiles.files for the matching media items.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.SelectionMediaFiles

class SelectedMediaFiles(
    private val fragment: FilesFragment,
) {
    suspend operator fun invoke(): List<MediaItemObj> {
        val context = fragment.requireContext().applicationContext
        val paths = fragment.selection.keys.toList()

        return SelectionMediaFiles.files(context, paths)
    }
}
