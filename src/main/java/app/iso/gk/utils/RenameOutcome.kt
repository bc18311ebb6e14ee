/*
 * Result of a rename: the renamed item, an IntentSender asking for user consent, or a failure
 * reason.
 */
package app.iso.gk.utils

import android.content.IntentSender
import app.iso.gk.model.MediaItemObj

sealed class RenameOutcome {
    data class Renamed(
        val item: MediaItemObj,
    ) : RenameOutcome()

    data class Consent(
        val sender: IntentSender,
    ) : RenameOutcome()

    data class Failed(
        val reason: String,
    ) : RenameOutcome()
}
