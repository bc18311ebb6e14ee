/*
 * Holds per-folder sync settings and decides which slash-separated relative paths take part in a
 * sync. Files must pass the subfolder, hidden and name checks; directories face only the first
 * two, so name patterns never filter folders. saved and read convert to and from a map with
 * matching keys.
 */
package app.iso.gk.sync

data class SyncOptions(
    val excludeHidden: Boolean = false,
    val excludeSubfolders: Boolean = false,
    val deleteEmpty: Boolean = false,
    val instant: Boolean = false,
    val permanent: Boolean = false,
    val nameFilter: String = ""
) {
    /**
     * Each ';'-separated glob becomes an anchored, case-insensitive regex; for example, "*.JPG;
     * a?.png" matches "x.jpg" and "a1.png" but not "a12.png".
     */
    private val namePatterns by lazy {
        nameFilter.split(';').map(String::trim).filter(String::isNotEmpty).map { pattern ->
            buildString {
                append("^")
                pattern.forEach { char ->
                    append(
                        when (char) {
                            '*' -> ".*"
                            '?' -> "."
                            else -> Regex.escape(char.toString())
                        }
                    )
                }
                append("$")
            }.toRegex(RegexOption.IGNORE_CASE)
        }
    }

    fun includes(path: String): Boolean {
        if (excludeSubfolders && path.contains('/')) return false
        if (!includesHiddenPath(path)) return false
        val name = path.substringAfterLast('/')
        // Patterns test only the last segment, and an empty filter accepts every name.
        return namePatterns.isEmpty() || namePatterns.any { it.matches(name) }
    }

    /**
     * The empty path is the root and is always included.
     */
    fun includesDirectory(path: String) =
        path.isEmpty() || (!excludeSubfolders && includesHiddenPath(path))

    /**
     * Rejects any path with a segment that starts with a dot, such as ".git/x" or "a/.cache/b".
     */
    private fun includesHiddenPath(path: String) =
        !excludeHidden || (!path.startsWith('.') && !path.contains("/."))

    fun saved() = mapOf(
        "excludeHidden" to excludeHidden,
        "excludeSubfolders" to excludeSubfolders,
        "deleteEmpty" to deleteEmpty,
        "permanent" to permanent,
        "instant" to instant,
        "nameFilter" to nameFilter
    )

    /**
     * Every field goes into one '|'-joined string, so changing any option gives a different key.
     */
    fun consentKey() = listOf(
        excludeHidden,
        excludeSubfolders,
        deleteEmpty,
        instant,
        permanent,
        nameFilter
    ).joinToString("|")

    companion object {
        // Only a Boolean true sets a flag; a missing or non-string filter becomes empty.
        fun read(value: Map<String, Any?>) = SyncOptions(
            excludeHidden = value["excludeHidden"] == true,
            excludeSubfolders = value["excludeSubfolders"] == true,
            deleteEmpty = value["deleteEmpty"] == true,
            permanent = value["permanent"] == true,
            instant = value["instant"] == true,
            nameFilter = value["nameFilter"] as? String ?: ""
        )
    }
}
