/*
 * Callback object that closes the fragment's folder editor when invoked.
 */
package app.iso.gk.ui.offcanvas

internal class FolderEditorClose(private val fragment: DeviceSyncFragment) : () -> Unit {
    override operator fun invoke() {
        fragment.closeFolderEditor()
    }
}
