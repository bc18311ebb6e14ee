/*
 * Keeps the wrapped comparator's order; only on a tie are requests ranked by completedAt, largest
 * first, because b is compared before a.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

class ThenByCompletedAtComparator(
  private val previous: Comparator<DuplicateScanSession.Request>,
) : Comparator<DuplicateScanSession.Request> {
  override fun compare(
    a: DuplicateScanSession.Request,
    b: DuplicateScanSession.Request,
  ): Int {
    val primary = previous.compare(a, b)
    if (primary != 0) return primary
    return compareValues(b.completedAt, a.completedAt)
  }
}
