/*
 * Restores a cleanup batch: an empty-folder batch restores only with no members; otherwise every
 * distinct member must be available, then restoring stops at the first failure.
 */
package app.iso.gk.utils

internal suspend fun restoreCleanupBatch(
    batch: CleanupRestoreBatch,
    available: suspend (String) -> Boolean,
    restoreMember: suspend (String) -> Boolean,
    restoreEmpty: suspend () -> Boolean
): Boolean {
    if (batch.emptyFolder) return if (batch.members.isEmpty()) restoreEmpty() else false
    val members = batch.members.distinct()
    if (members.isEmpty() || !members.all { available(it) }) return false
    return members.all { restoreMember(it) }
}
