/*
 * Wraps the owner's showPro call as a no-argument function value.
 */
package app.iso.gk.ui.offcanvas

private class ShowProAction(private val owner: SettingsOffCanvas) : () -> Unit {
    override fun invoke() {
        owner.showPro()
    }
}
