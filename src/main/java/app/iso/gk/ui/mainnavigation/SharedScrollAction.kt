/*
 * No-argument callback that invokes the library fragment's onSharedScroll.
 */
package app.iso.gk.ui.mainnavigation

internal class SharedScrollAction(private val fragment: LibraryFragment) : () -> Unit {
    override fun invoke() {
        fragment.onSharedScroll()
    }
}
