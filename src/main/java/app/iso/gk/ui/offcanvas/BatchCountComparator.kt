/*
 * Sorts batches with a positive group count before those with none; all others compare equal.
 */
package app.iso.gk.ui.offcanvas

import app.obvoto.shared.screens.DuplicateResultBatch

internal class BatchCountComparator : Comparator<DuplicateResultBatch> {

    override fun compare(a: DuplicateResultBatch, b: DuplicateResultBatch): Int {
        return compareValues(b.groupCount > 0, a.groupCount > 0)
    }

}
