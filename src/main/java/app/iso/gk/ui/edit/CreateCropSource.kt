/*
 * Saves the pending bitmap as a PNG temp file in the cache and pairs it with a size-capped preview
 * and the original aspect ratio.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import java.io.File
import kotlin.jvm.internal.Ref

internal fun PhotoEditActivity.createCropSource(workingFile: Ref.ObjectRef<File?>, pendingCropBitmap: Bitmap): PhotoEditActivity.CropSource {
    val file = File.createTempFile("photo-crop-source-", ".png", cacheDir)
    // The file is stored in the ref before writing, so the caller still holds it if compression
    // throws.
    workingFile.element = file
    file.outputStream().use { check(pendingCropBitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
    val maxDimension = 960f
    // Never upscales: 3000x2000 gives 960/3000 = 0.32, which makes a 960x640 preview.
    val scale = minOf(1f, maxDimension / maxOf(pendingCropBitmap.width, pendingCropBitmap.height))
    val preview = requireNotNull(
        if (scale == 1f) pendingCropBitmap.copy(Bitmap.Config.ARGB_8888, false)
        else Bitmap.createScaledBitmap(
            pendingCropBitmap,
            (pendingCropBitmap.width * scale).toInt().coerceAtLeast(1),
            (pendingCropBitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    )
    return PhotoEditActivity.CropSource(file, preview, pendingCropBitmap.width.toFloat() / pendingCropBitmap.height.toFloat())
}
