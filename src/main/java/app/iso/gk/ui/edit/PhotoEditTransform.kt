/*
 * Decodes a photo file, redraws it through a matrix with filtering, and writes the result back as
 * PNG on EditorExecution.dispatcher; the same file then goes to applyPhotoFile.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.iso.gk.utils.EditorExecution
import java.io.File
import kotlinx.coroutines.withContext

internal suspend fun PhotoEditActivity.transformAndApply(
    photoFile: File,
    matrix: Matrix,
) {
    val transformedFile = withContext(EditorExecution.dispatcher) {
        val original = BitmapFactory.decodeFile(photoFile.path)
        val transformedBitmap = Bitmap.createBitmap(
            original,
            0,
            0,
            original.width,
            original.height,
            matrix,
            true,
        )
        // Overwrites the source file in place, so the file handed on is photoFile itself.
        photoFile.outputStream().use { stream ->
            transformedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        // createBitmap may hand back the source bitmap itself
        if (transformedBitmap !== original) {
            transformedBitmap.recycle()
        }
        original.recycle()
        photoFile
    }
    // Runs after withContext returns and after both bitmaps are recycled.
    applyPhotoFile(transformedFile)
}
