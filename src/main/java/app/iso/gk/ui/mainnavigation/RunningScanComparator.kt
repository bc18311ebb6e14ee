/*
 * Puts requests that the companion's isRunningScan reports as running ahead of the rest; b goes
 * first into compareValues, so true precedes false.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

class RunningScanComparator(
  private val companion: DuplicateActivityFragment.Companion,
) : Comparator<DuplicateScanSession.Request> {
  override fun compare(
    a: DuplicateScanSession.Request,
    b: DuplicateScanSession.Request,
  ): Int {
    return compareValues(
      companion.isRunningScan(b),
      companion.isRunningScan(a),
    )
  }
}
