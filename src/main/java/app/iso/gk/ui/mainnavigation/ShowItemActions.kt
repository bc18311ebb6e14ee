/*
 * Passes the given browser entry to the fragment's showItemActions method.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.FileBrowser

class ShowItemActions(
    private val fragment: FilesFragment,
) {
    operator fun invoke(entry: FileBrowser.Entry) {
        fragment.showItemActions(entry)
    }
}
