/*
 * Decides whether one organizer rule should move a given file, and reduces a rule list to the
 * folders worth scanning. Paths are compared with trailing slashes trimmed, and within counts a
 * path as inside a root only at a "/" boundary, so "/ab" is not inside "/a".
 */
package app.iso.gk.utils

data class AutoOrganizeRule(
    val id: String,
    val source: String,
    val keyword: String,
    val destination: String,
    val enabled: Boolean = true,
    val createdSeconds: Long = System.currentTimeMillis() / 1000,
    val runExisting: Boolean = false,
    val includeSubfolders: Boolean = false,
    val allFiles: Boolean = false,
    val excludedFolders: List<String> = emptyList(),
) {
    /**
     * Blank entries are ignored, and any other entry excludes that folder and everything below it.
     */
    fun excludes(folder: String): Boolean =
        excludedFolders.any { it.isNotBlank() && within(folder, it) }

    fun covers(folder: String): Boolean =
        folder.trimEnd('/') == source.trimEnd('/') ||
            (includeSubfolders && within(folder, source))

    fun matches(folder: String, name: String, added: Long): Boolean {
        if (RecyclePathPolicy.excludesFromOrganizer(folder, name) ||
            name.equals(".nomedia", true)
        ) return false
        if (!enabled || (!allFiles && keyword.isBlank())) return false
        // A destination inside the source is skipped so that files already moved there are not
        // matched again: with source "/a", destination "/a/b" and subfolders on, "/a/b/c" is
        // rejected. Files added at or before the rule's creation second pass only when runExisting
        // is set.
        if (source.trimEnd('/') == destination.trimEnd('/') ||
            excludes(folder) || !covers(folder) ||
            folder.trimEnd('/') == destination.trimEnd('/') ||
            (within(destination, source) && within(folder, destination)) ||
            (!allFiles && !name.contains(keyword.trim(), true)) ||
            (!runExisting && added <= createdSeconds)
        ) return false
        return true
    }

    companion object {
        // True when folder is root itself or lies somewhere below it.
        fun within(folder: String, root: String): Boolean =
            folder.trimEnd('/') == root.trimEnd('/') ||
                folder.startsWith(root.trimEnd('/') + "/")

        // Distinct sources, minus those already reached by another rule's subfolder scan.
        fun scanRoots(rules: List<AutoOrganizeRule>): List<String> {
            val sources = rules.map { it.source.trimEnd('/') }.distinct()
            // With one rule on "/a" that includes subfolders and another on "/a/b", only "/a" is
            // returned, so "/a/b" is not walked twice.
            return sources.filterNot { source ->
                rules.any {
                    it.includeSubfolders &&
                        it.source.trimEnd('/') != source &&
                        it.covers(source)
                }
            }
        }
    }
}
