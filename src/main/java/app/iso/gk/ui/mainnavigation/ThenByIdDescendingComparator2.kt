/*
 * Keeps the wrapped comparator's order and breaks its ties by id in descending order, as b's id is
 * compared before a's.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

class ThenByIdDescendingComparator2(
  private val previous: Comparator<DuplicateScanSession.Request>,
) : Comparator<DuplicateScanSession.Request> {
  override fun compare(
    a: DuplicateScanSession.Request,
    b: DuplicateScanSession.Request,
  ): Int {
    val primary = previous.compare(a, b)
    if (primary != 0) return primary
    return compareValues(b.id, a.id)
  }
}
