package app.iso.gk.ui.edit

import app.obvoto.shared.screens.TextTimingBoundary

/** Forwards a timing boundary change to the activity. */
private class TimingRangeAdjuster(private val activity: TextCompositionActivity) : (TextTimingBoundary, Long) -> Unit {
    /**
     * ms is passed through unchanged; the activity applies it to this boundary.
     */
    override fun invoke(boundary: TextTimingBoundary, ms: Long) {
        activity.adjustTimingRange(boundary, ms)
    }
}
