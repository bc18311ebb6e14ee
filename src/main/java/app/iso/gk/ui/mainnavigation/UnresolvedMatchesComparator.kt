/*
 * Ranks requests for which hasUnresolvedMatches is true ahead of the rest; b goes first into
 * compareValues, so true precedes false.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

class UnresolvedMatchesComparator : Comparator<DuplicateScanSession.Request> {
  override fun compare(
    a: DuplicateScanSession.Request,
    b: DuplicateScanSession.Request,
  ): Int {
    return compareValues(
      DuplicateScanSession.hasUnresolvedMatches(b),
      DuplicateScanSession.hasUnresolvedMatches(a),
    )
  }
}
