package app.obvoto.shared.screens

import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncPlan
import app.iso.gk.sync.validSyncFolderName

/**
 * Mode matches enum names exactly and case-sensitively. An unknown mode makes acceptedName always
 * null, and a blank-only unsupported string still permits review.
 */
class SyncIncomingFolderForm(
    val device: String,
    val offeredName: String,
    mode: String,
    val options: SyncOptions,
    val draftName: String,
    val destinationInstructions: String,
    val detail: String = "",
    val unsupported: String = "",
) {
    /** The mode whose name matches the given one, or null. */
    val mode: SyncPlan.Mode? = SyncPlan.Mode.entries.firstOrNull { it.name == mode }

    /** A name may be reviewed only when the mode is known and nothing is unsupported. */
    val canReview: Boolean = this.mode != null && unsupported.isBlank()

    /** The trimmed name if it may be accepted, or null. */
    fun acceptedName(name: String = draftName): String? =
        name.trim().takeIf { canReview && validSyncFolderName(it) }
}
