/*
 * Function object that calls showProAllowance on the given sheet when invoked.
 */
package app.iso.gk.ui.offcanvas

internal class ShowProAllowanceAction(
    private val sheet: DuplicateFinderSheet,
) : () -> Unit {
    override fun invoke() {
        sheet.showProAllowance()
    }
}
