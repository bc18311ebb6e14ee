/*
 * Maps absolute storage paths to volume:relative document IDs and compares them, so paths under a
 * renamed folder can be moved and checked against a granted ID. Every function is stateless and
 * returns null when input falls outside the expected roots.
 */
package app.iso.gk.utils

object FolderRenamePaths {
    /** Moves a path under oldRoot onto newRoot, or returns null when it lies outside oldRoot. */
    fun rebase(path: String, oldRoot: String, newRoot: String): String? {
        val oldClean = oldRoot.trimEnd('/')
        val newClean = newRoot.trimEnd('/')
        return when {
            path.trimEnd('/') == oldClean -> newClean
            // Matching "$oldClean/" stops "/a/bc" from counting as under "/a/b"; rebase("/a/b/c",
            // "/a/b", "/x") gives "/x/c".
            path.startsWith("$oldClean/") -> newClean + path.removePrefix(oldClean)
            else -> null
        }
    }

    fun documentId(absolutePath: String, primaryRoot: String = "/storage/emulated/0"): String? {
        val canonical = StorageTreePath.canonicalVolumePath(absolutePath).trimEnd('/')
        val primary = primaryRoot.trimEnd('/')
        return when {
            canonical == primary -> "primary:"
            canonical.startsWith("$primary/") -> "primary:" + canonical.removePrefix("$primary/")
            canonical.startsWith("/storage/") -> {
                val remainder = canonical.removePrefix("/storage/")
                val volume = remainder.substringBefore('/')
                // The "emulated" and "self" folders under /storage are not volume names, so they
                // yield null.
                if (volume.isEmpty() || volume in setOf("emulated", "self")) {
                    null
                } else {
                    volume + ":" + remainder.substringAfter('/', "")
                }
            }
            else -> null
        }
    }

    fun parentDocumentId(documentId: String): String? {
        val volume = documentId.substringBefore(':', "")
        val relative = documentId.substringAfter(':', "")
        if (volume.isEmpty() || relative.isEmpty()) return null
        // "primary:DCIM/x" gives "primary:DCIM"; "primary:DCIM" gives "primary:", the volume root.
        return volume + ":" + relative.substringBeforeLast('/', "")
    }

    fun isStrictDescendant(documentId: String, grantId: String): Boolean =
        documentId != grantId && if (grantId.endsWith(':')) {
            documentId.startsWith(grantId)
        } else {
            documentId.startsWith(grantId.trimEnd('/') + "/")
        }
}
