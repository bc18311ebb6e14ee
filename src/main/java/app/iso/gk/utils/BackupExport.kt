package app.iso.gk.utils

import android.content.Context
import java.io.File

/** Scratch space of tool backup imports. */
object BackupExport {
    /** Empties the import preflight folder, keeping the folder itself. */
    fun clearWork(c: Context) {
        File(c.filesDir, "tool-backup-import-preflight").listFiles()?.forEach { it.deleteRecursively() }
    }
}
