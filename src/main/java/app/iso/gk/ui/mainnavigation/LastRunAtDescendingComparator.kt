/*
 * Orders requests by lastRunAt from largest to smallest, because b's value is passed to
 * compareValues before a's.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

class LastRunAtDescendingComparator : Comparator<DuplicateScanSession.Request> {
  override fun compare(
    a: DuplicateScanSession.Request,
    b: DuplicateScanSession.Request,
  ): Int {
    return compareValues(b.lastRunAt, a.lastRunAt)
  }
}
