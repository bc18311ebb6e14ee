/*
 * Function object that calls showScanTotals on the given sheet when invoked.
 */
package app.iso.gk.ui.offcanvas

internal class ShowScanTotalsAction(
    private val sheet: DuplicateFinderSheet,
) : () -> Unit {
    override fun invoke() {
        sheet.showScanTotals()
    }
}
