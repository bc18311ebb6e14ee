/*
 * Holds an empty-folder flag and the member names of a cleanup batch.
 */
package app.iso.gk.utils

internal data class CleanupRestoreBatch(
    val emptyFolder: Boolean,
    val members: List<String>
)
