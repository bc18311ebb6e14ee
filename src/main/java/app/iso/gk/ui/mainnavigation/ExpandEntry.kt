/*
 * Hands the given browser entry to the fragment's expand method.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser

class ExpandEntry(
    private val fragment: FilesFragment,
) {
    operator fun invoke(entry: FileBrowser.Entry) {
        fragment.expand(entry)
    }
}
