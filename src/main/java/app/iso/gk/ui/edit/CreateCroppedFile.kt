/*
 * Decodes the saved crop source, cuts out the region the crop maps to in pixels, and writes it to
 * a new PNG temp file in the cache, recycling both bitmaps on every exit path.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.obvoto.shared.editor.PhotoCrop
import java.io.File
import kotlin.jvm.internal.Ref

internal fun PhotoEditActivity.createCroppedFile(
    source: PhotoEditActivity.CropSource,
    crop: PhotoCrop,
    croppedFile: Ref.ObjectRef<File?>
): File {
    val sourceBitmap = requireNotNull(BitmapFactory.decodeFile(source.file.path))
    try {
        // Bounds come from the decoded full-size bitmap, not the preview, so the crop applies at
        // full resolution.
        val bounds = crop.pixels(sourceBitmap.width, sourceBitmap.height)
        val cropped = Bitmap.createBitmap(sourceBitmap, bounds.x, bounds.y, bounds.width, bounds.height)
        try {
            val file = File.createTempFile("photo-crop-", ".png", cacheDir)
            croppedFile.element = file
            file.outputStream().use { check(cropped.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            return file
        } finally {
            // createBitmap may hand back the source itself when the crop covers it whole
            if (cropped !== sourceBitmap) cropped.recycle()
        }
    } finally {
        sourceBitmap.recycle()
    }
}
