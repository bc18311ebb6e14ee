/*
 * Keeps a persisted set of file paths and turns the ones still in a recycle-bin folder back into
 * media items. Each remember or forget commits synchronously, together with a per-entry revision
 * token and a fresh recovery generation, and throws if the commit fails.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import app.iso.gk.model.MediaItemObj
import java.io.File

internal object RecycleFileExtras {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("recycle_extra_files", Context.MODE_PRIVATE)

    /**
     * Media type 0 items count as generic unless they are PDFs; the PDF test looks at both the
     * MIME type and the raw name.
     */
    fun generic(item: MediaItemObj): Boolean = item.mediaType == 0 && !MediaTypeSupport.isPdf(item.mimeType, item.nameRaw)

    @Synchronized
    fun remember(c: Context, file: File) {
        check(
            RecycleRecordRevision.written(prefs(c).edit().putBoolean(file.path, true), file.path)
                .putString("recovery_generation", java.util.UUID.randomUUID().toString()).commit(),
        ) { "Recycle file discovery needs recovery" }
    }

    @Synchronized
    fun forget(c: Context, file: File) {
        check(
            RecycleRecordRevision.removed(prefs(c).edit().remove(file.path), file.path)
                .putString("recovery_generation", java.util.UUID.randomUUID().toString()).commit(),
        ) { "Recycle file cleanup needs recovery" }
    }

    /**
     * Stale keys are skipped, not removed: a path that is no longer a regular file, or whose
     * parent folder is no longer a recycle bin, yields null and drops out.
     */
    fun load(c: Context): List<MediaItemObj> = prefs(c).all.keys.mapNotNull { path ->
        val file = File(path)
        // Only the parent folder decides whether the file still lies in a recycle bin
        if (file.isFile && RecycleBinUtil.isRecycleBinMedia(MediaItemObj(folderPath = file.parent))) {
            FileBrowser.rawMedia(file)
        } else {
            null
        }
    }
}
