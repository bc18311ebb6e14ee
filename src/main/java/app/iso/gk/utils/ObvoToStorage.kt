package app.iso.gk.utils

import android.content.Context
import android.os.Environment
import java.io.File

object ObvoToStorage {
    /** Whether this process uses the relocated root. */
    @Volatile
    private var relocated = false

    /**
     * Capture this process's layout from the stored "root_complete" flag.
     */
    fun initialize(c: Context) {
        // The flag is read once per process. Later writes to it only take effect here through
        // rootReady().
        relocated = c.getSharedPreferences("storage_layout", Context.MODE_PRIVATE)
            .getBoolean("root_complete", false)
    }

    /** Mark the current process as using the completed relocated root. */
    internal fun rootReady() {
        // @Volatile makes this switch visible to root() calls on other threads.
        relocated = true
    }

    /**
     * These must stay in step with the folder names used by the folder functions below.
     */
    const val SHARE_RELATIVE_PATH = "obvoTo/obvoTo Share"
    const val EDITS_RELATIVE_PATH = "obvoTo/obvoTo Edits"
    const val SYNC_RELATIVE_PATH = "obvoTo/obvoTo Sync"

    /** Managed folder for shared files. */
    fun shareFolder(): File = File(root(), "obvoTo Share")

    /** Historical root inside the public Downloads directory. */
    fun legacyRoot(): File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "obvoTo"
    )

    /** Destination root; this does not depend on whether a migration has finished. */
    fun destinationRoot(): File = File(Environment.getExternalStorageDirectory(), "obvoTo")

    /**
     * Until the relocation is complete, the legacy root stays in use as long as it still exists;
     * otherwise the destination root is used.
     */
    private fun root(): File {
        // The legacy root is checked on every call, so deleting it switches to the destination
        // even before relocation completes.
        return if (!relocated && legacyRoot().exists()) legacyRoot() else destinationRoot()
    }

    /** Managed folder that photo-filter edits are written to. */
    fun editsFolder(): File = File(root(), "obvoTo Edits")

    /** Managed folder for synced files. */
    fun syncFolder(): File = File(root(), "obvoTo Sync")

}
