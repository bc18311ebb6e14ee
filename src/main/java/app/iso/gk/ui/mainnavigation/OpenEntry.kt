/*
 * Forwards the given browser entry to the fragment's open method unchanged.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser

class OpenEntry(
    private val fragment: FilesFragment,
) {
    operator fun invoke(entry: FileBrowser.Entry) {
        fragment.open(entry)
    }
}
