package app.iso.gk.utils

import java.io.File

object DirectMoveNames {
    /**
     * A plain file, a missing path or a read-only folder counts as inaccessible.
     */
    fun accessible(folder: File): Boolean = folder.isDirectory && folder.canRead() && folder.canWrite()

    /** True when the folder is accessible and no entry with the given name exists in it yet. */
    fun available(folder: File, name: String): Boolean = accessible(folder) && !File(folder, name).exists()
}
