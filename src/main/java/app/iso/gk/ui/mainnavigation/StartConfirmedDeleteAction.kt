/*
 * No-argument callback that calls the library fragment's startConfirmedDelete.
 */
package app.iso.gk.ui.mainnavigation

internal class StartConfirmedDeleteAction(private val fragment: LibraryFragment) : () -> Unit {
    override fun invoke() {
        fragment.startConfirmedDelete()
    }
}
