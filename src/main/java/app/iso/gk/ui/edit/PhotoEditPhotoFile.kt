/*
 * Writes a bitmap as full-quality PNG to a new temp file in the cache directory and returns that
 * file.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import java.io.File

internal fun PhotoEditActivity.writePhotoFile(bitmap: Bitmap): File {
    val photoFile = File.createTempFile("photo-composition-", ".png", cacheDir)
    try {
        photoFile.outputStream().use { stream ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
        }
    } finally {
        // Recycles the bitmap even when writing fails, so callers must not touch it afterwards; if
        // compress returns false, check throws and the temp file stays in the cache.
        bitmap.recycle()
    }
    return photoFile
}
