package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

/** Outcome of a folder rename. */
data class FolderRenameResult(
    val renamed: Boolean,
    val message: String,
    val refreshWarnings: Int = 0,
    val changedMedia: List<MediaItemObj> = emptyList(),
    val metadataRecoveryPending: Boolean = false
)
