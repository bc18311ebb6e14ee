/*
 * Wraps the owner's adjustPendingColumns as a (Boolean, Int) function, passing both arguments
 * unchanged.
 */
package app.iso.gk.ui.offcanvas

private class PendingColumnsAdjuster(private val owner: SettingsOffCanvas) :
    (Boolean, Int) -> Unit {

    override fun invoke(increase: Boolean, maximum: Int) {
        owner.adjustPendingColumns(increase, maximum)
    }
}
