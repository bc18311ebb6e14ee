/*
 * Sorts requests with deleteQueued set after the rest; a null state counts as unqueued, since
 * false precedes true.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

class DeleteQueuedComparator : Comparator<DuplicateScanSession.Request> {
  override fun compare(
    a: DuplicateScanSession.Request,
    b: DuplicateScanSession.Request,
  ): Int {
    return compareValues(
      a.model.state.value?.deleteQueued == true,
      b.model.state.value?.deleteQueued == true,
    )
  }
}
