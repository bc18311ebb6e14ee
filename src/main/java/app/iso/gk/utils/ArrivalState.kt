/*
 * Recognises storage-volume paths and carries an Entry from one call to the next, replacing it
 * only when the folder changes.
 */
package app.iso.gk.utils

object ArrivalState {
    fun isSdPath(path: String?): Boolean = path?.let {
        Regex("^/storage/[0-9a-fA-F]{4}-[0-9a-fA-F]{4}(/.*)?$")
            .matches(StorageTreePath.canonicalVolumePath(it))
    } == true

    /**
     * Example: with no previous entry, baselineComplete becomes unseen; a different folder always
     * gives unseen true; the same folder returns previous unchanged.
     */
    fun next(previous: Entry?, folder: String, baselineComplete: Boolean): Entry =
        when {
            previous == null -> Entry(folder, baselineComplete)
            previous.folder != folder -> Entry(folder, true)
            else -> previous
        }

    data class Entry(val folder: String, val unseen: Boolean)
}
