/*
 * Publishes delete progress into the scan state, adding this batch's removed and failed counts to
 * totals taken from an earlier state snapshot.
 */
package app.iso.gk.viewmodel

import kotlin.jvm.internal.Ref

internal class DeleteReportUpdate(
    private val viewModel: DuplicateFinderViewModel,
    private val current: DuplicateFinderViewModel.State,
    private val removed: Set<String>,
    private val failed: Ref.IntRef,
    private val total: Int,
    private val message: String
) {
    fun run() {
        // The batch size is the new total minus the snapshot total: 20 and 15 give 5. Deleted
        // count 10 with 3 removed gives 13.
        viewModel.state.value = viewModel.state.value!!.copy(
            message = message, busy = true,
            deleteTotal = total, deleted = current.deleted + removed.size,
            deleteFailed = current.deleteFailed + failed.element,
            activeDelete = DuplicateFinderViewModel.DeleteProgress(
                total - current.deleteTotal, removed.size, failed.element
            )
        )
    }
}
