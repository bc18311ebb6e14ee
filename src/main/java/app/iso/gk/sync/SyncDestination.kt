/*
 * Resolves and checks the folder that receives synced files under a chosen location. The checks
 * compare canonical paths and throw IllegalArgumentException through require when a name or
 * location is rejected.
 */
package app.iso.gk.sync

import java.io.File

internal object SyncDestination {
    fun validName(name: String) = validSyncFolderName(name)

    fun receiving(selected: File, name: String): File {
        require(validName(name)) { "Enter a valid folder name" }
        val parent = selected.canonicalFile
        require(!parent.exists() || parent.isDirectory) { "The chosen location is not a folder" }
        // selectedIsReceivingFolder decides whether parent is returned as it is; otherwise the
        // named child of parent is resolved.
        return if (selectedIsReceivingFolder(parent.name, name)) parent else child(parent, name)
    }

    /** The parent of [current] when it repeats the receiving folder name directly under [authorizedParent]. */
    fun duplicatedReceivingRoot(current: File, authorizedParent: File): File? {
        val authorized = authorizedParent.canonicalFile
        val root = current.canonicalFile
        val duplicate = root.parentFile ?: return null
        return duplicate.takeIf {
            // The first test holds only when current needed no link or ".." resolving; for
            // example, with authorized /x, current /x/Sync/Sync returns /x/Sync.
            current.absoluteFile == root &&
                it.parentFile == authorized &&
                root.name == it.name &&
                validName(root.name) &&
                it.isDirectory
        }
    }

    fun child(parent: File, name: String): File {
        require(validName(name)) { "Enter a valid folder name" }
        val base = parent.canonicalFile
        val destination = File(base, name).canonicalFile
        // A name that canonicalizes outside base, such as one containing "..", fails this check.
        require(destination.parentFile == base) { "The folder must be inside the chosen location" }
        // A missing destination is allowed; an existing file that is not a directory is rejected.
        require(!destination.exists() || destination.isDirectory) { "A file already uses that folder name" }
        return destination
    }
}
