/*
 * Writes the bitmap to the file as lossless PNG. A false compress result throws, and the stream
 * closes either way.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/** Saves one rendered undo-history image. */
internal class PhotoHistoryImageSave(
    private val file: File,
    private val bitmap: Bitmap
) {
    suspend fun run() {
        FileOutputStream(file).use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
        }
    }
}
