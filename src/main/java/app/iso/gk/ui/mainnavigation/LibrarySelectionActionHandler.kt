/*
 * Forwards an integer selection action to the library fragment's onSelectionAction.
 */
package app.iso.gk.ui.mainnavigation

internal class LibrarySelectionActionHandler(private val fragment: LibraryFragment) : (Int) -> Unit {
    override fun invoke(action: Int) {
        fragment.onSelectionAction(action)
    }
}
