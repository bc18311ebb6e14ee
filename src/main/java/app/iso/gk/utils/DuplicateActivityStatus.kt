/*
 * Maps a state to one short status label, where the branch order sets priority, so any deletion
 * state outranks scanning and pause states.
 */
package app.iso.gk.utils

import app.iso.gk.viewmodel.DuplicateFinderViewModel

object DuplicateActivityStatus {
    fun label(state: DuplicateFinderViewModel.State, started: Boolean): String = when {
        state.deleteQueued -> "Queued for deletion"
        state.busy -> "Deleting"
        state.resumeQueued -> "Queued to resume"
        state.paused -> "Paused — saved"
        state.pausing -> "Saving progress"
        state.running -> "Scanning"
        !started -> "Queued"
        // Case-insensitive match on the message text.
        state.message.contains("canceled", true) -> "Canceled"
        state.deleteTotal > 0 -> {
            // "Done" only when nothing failed and deleted reached the planned total.
            if (state.deleteFailed == 0 && state.deleted >= state.deleteTotal) "Done" else "Needs attention"
        }
        state.message.contains("could not", true) ||
            state.message.contains("stopped", true) -> "Needs attention"
        else -> "Complete"
    }
}
