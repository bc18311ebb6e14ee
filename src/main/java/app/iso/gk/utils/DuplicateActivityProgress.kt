/*
 * Turns a duplicate-finder view-model state into the values one progress display needs, showing
 * deletion progress whenever a deletion is busy or queued and scan progress otherwise. The
 * companion factory reads the state once and derives visibility, percent and labels, keeping
 * nothing between calls.
 */
package app.iso.gk.utils

import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.text.NumberFormat

data class DuplicateActivityProgress(
    val visible: Boolean,
    val indeterminate: Boolean,
    val percent: Int,
    val percentLabel: String,
    val counts: String,
    val detail: String
) {
    companion object {
        fun from(state: DuplicateFinderViewModel.State): DuplicateActivityProgress {
            val deleting = state.busy || state.deleteQueued
            // Shown while a scan runs unpaused and not waiting to resume, or during any deletion.
            val visible = (state.running && !state.paused && !state.resumeQueued) || deleting
            // Live counts from activeDelete take precedence over the state's stored totals.
            val deleted = state.activeDelete?.deleted ?: state.deleted
            val failed = state.activeDelete?.failed ?: state.deleteFailed
            val total = (if (deleting) state.activeDelete?.total ?: state.deleteTotal else state.scanTotal)
                .coerceAtLeast(0)
            // Clamped to total so the percent never passes 100; with 120 scanned of 100, completed
            // becomes 100.
            val completed = (if (deleting) deleted.toLong() + failed else state.scanned.toLong())
                .coerceIn(0L, total.toLong())
            val indeterminate = visible && (total == 0 || state.deleteQueued)
            // With 37 completed of 200, 3700 / 200 gives 18.
            val percent = if (total > 0) (completed * 100L / total).toInt() else 0
            val format = NumberFormat.getIntegerInstance()

            val counts = when {
                total > 0 -> "${format.format(completed)} / ${format.format(total)} files"
                deleting -> "Preparing deletion…"
                else -> "Discovering files…"
            }
            val detail = if (deleting) {
                "${format.format(deleted)} deleted · ${format.format(failed)} failed"
            } else {
                "${format.format(state.likelyCopies)} likely matches"
            }
            val percentLabel = when {
                // A queued deletion is also indeterminate, so this branch must come first to show
                // "Queued" instead of the ellipsis.
                state.deleteQueued -> "Queued"
                indeterminate -> "…"
                else -> "$percent%"
            }

            return DuplicateActivityProgress(
                visible = visible,
                indeterminate = indeterminate,
                percent = percent,
                percentLabel = percentLabel,
                counts = counts,
                detail = detail
            )
        }
    }
}
