/*
 * Decides whether a folder path lies inside one of the fixed recycle-bin roots. Matching ignores
 * case and only accepts whole path segments.
 */
package app.iso.gk.utils

object RecyclePathPolicy {
    private val roots = arrayOf(
        "Pictures/J Gallery Recycle Bin",
        "Music/J Gallery Recycle Bin",
        "Android/data/app.iso.gk.preview/files/.obvoTo",
        "Android/data/com.obvoto.app/files/.obvoTo",
    )

    fun contains(folder: String): Boolean {
        // Backslashes are normalized first, so both separator styles match.
        val path = folder.replace('\\', '/')
        return roots.any { root ->
            var index = path.indexOf(root, ignoreCase = true)
            while (index >= 0) {
                val end = index + root.length
                // Both ends must fall on a segment boundary: "/x/<root>/a" matches, while a folder
                // whose name only extends the root does not.
                if ((index == 0 || path[index - 1] == '/') && (end == path.length || path[end] == '/')) {
                    return true
                }
                // Searching again from index + 1 covers paths where an early occurrence fails the
                // boundary test but a later one passes.
                index = path.indexOf(root, index + 1, ignoreCase = true)
            }
            false
        }
    }

    fun excludesFromOrganizer(folder: String, name: String): Boolean = contains(folder) || name.startsWith(".trashed-", ignoreCase = true)
}
