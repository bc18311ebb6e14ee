/*
 * Returns the ids present in exactly one of the two sets.
 */
package app.iso.gk.utils

object MediaVisibilityDelta {
  fun changed(known: Set<Long>, visible: Set<Long>): Set<Long> = (visible - known) + (known - visible)
}
