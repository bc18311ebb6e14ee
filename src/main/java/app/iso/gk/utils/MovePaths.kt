/*
 * Converts filesystem paths into storage document ids of the form "volume:relative/path" and
 * compares such ids. documentId uses primaryRelativePath for paths under the primary storage root
 * and a /storage/<volume> pattern for other volumes. relativeToTree and commonFolder then work
 * purely on those id strings.
 */
package app.iso.gk.utils

object MovePaths {
    fun documentId(storageRoot: String, path: String): String? {
        // Under the primary root, "/storage/emulated/0/DCIM/Camera" with root
        // "/storage/emulated/0" gives "primary:DCIM/Camera".
        primaryRelativePath(storageRoot, path)?.let { return "primary:${it.trimEnd('/')}" }
        val canonicalPath = StorageTreePath.canonicalVolumePath(path)
        val match = Regex("""^/storage/([^/]+)(?:/(.*))?$""").matchEntire(canonicalPath) ?: return null
        return when (match.groupValues[1]) {
            "emulated" -> null
            else -> "${match.groupValues[1]}:${match.groupValues[2].trim('/')}"
        }
    }

    fun relativeToTree(treeId: String, documentId: String): String? =
        when {
            documentId == treeId -> ""
            // A volume-root tree like "primary:" has no slash after the colon, so "primary:DCIM"
            // gives "DCIM".
            treeId.endsWith(":") && documentId.startsWith(treeId) -> documentId.removePrefix(treeId)
            // Requiring the slash keeps "primary:DCIMX" from matching the tree "primary:DCIM".
            documentId.startsWith("${treeId.trimEnd('/')}/") ->
                documentId.removePrefix("${treeId.trimEnd('/')}/")
            else -> null
        }

    fun commonFolder(ids: List<String>): String? {
        if (ids.isEmpty()) return null
        val volumes = ids.map { it.substringBefore(':') }.distinct()
        if (volumes.size != 1) return null
        val components = ids.map { it.substringAfter(':').split('/').filter(String::isNotEmpty) }
        val first = components.first()
        // ["primary:DCIM/A", "primary:DCIM/B"] gives "primary:DCIM"; with no shared segment the
        // result is just "primary:".
        val common = first.takeWhileIndexed { index, segment ->
            components.all { it.getOrNull(index) == segment }
        }
        return "${ids.first().substringBefore(':')}:${common.joinToString("/")}"
    }

    private fun <T> List<T>.takeWhileIndexed(predicate: (Int, T) -> Boolean): List<T> {
        var end = 0
        while (end < size && predicate(end, get(end))) end++
        return take(end)
    }

    fun primaryRelativePath(storageRoot: String, folder: String): String? {
        // The appended slash stops "/storage/emulated/0x" from counting as inside
        // "/storage/emulated/0".
        val root = storageRoot.trimEnd('/') + '/'
        if (!folder.startsWith(root)) return null
        val relative = folder.removePrefix(root).trim('/')
        // The root itself gives null, not an empty relative path.
        if (relative.isBlank()) return null
        // Any "." or ".." segment rejects the path; otherwise a trailing slash is added, e.g.
        // "DCIM/Camera/".
        return relative.takeUnless { path -> path.split('/').any { it == ".." || it == "." } }?.plus('/')
    }
}
