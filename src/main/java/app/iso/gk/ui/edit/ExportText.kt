/*
 * Writes the edited result to a temporary cache file and hands its path back to the caller through
 * the activity result. For video, the export runs section by section and reports progress to the
 * UI thread. For an image, the rendered text bitmap is drawn onto a mutable copy of the source and
 * saved as a PNG. On any failure the temp file is deleted, and the processing flag and progress
 * bar are always reset.
 */
package app.iso.gk.ui.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TextCompositionActivity.exportText(
    isVideo: Boolean,
    exportSections: List<TextCompositionExport.Section>,
    artwork: TextArtwork,
    timeline: TextTimeline,
    x: Float,
    y: Float,
) {
    // The file extension follows the output kind so that the receiver can tell video from image.
    val out = File.createTempFile("text-edit-", if (isVideo) ".mp4" else ".png", cacheDir)
    try {
        if (isVideo) check(
            TextCompositionExport.runSections(
                File(source), video, out, duration, width, height, exportSections,
            ) { percent -> runOnUiThread { if (processing) { progress.progress = percent; status.text = "Applying text · $percent%" } } }
        ) else withContext(Dispatchers.IO) {
            val original = BitmapFactory.decodeFile(source)
            // A decoded bitmap may be immutable, and Canvas needs a mutable ARGB_8888 copy to draw
            // on.
            val bitmap = original.copy(Bitmap.Config.ARGB_8888, true)
            original.recycle()
            val text = artwork.bitmap(timeline.script)
            try {
                // The offset scales the free space by x and y, so 1080 wide, 400 text and x 0.5
                // give 340.
                Canvas(bitmap).drawBitmap(text, (width - text.width) * x, (height - text.height) * y, null)
                out.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            } finally { bitmap.recycle(); text.recycle() }
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("pip_result", out.path).putExtra("pip_result_video", isVideo))
        backgroundWork.whenVisible { finish() }
    } catch (e: Exception) {
        // Cancellation is rethrown after cleanup, so that the coroutine still ends as cancelled.
        backgroundWork.failure(); out.delete(); if (e is CancellationException) throw e; status.text = "Unable to apply text. Please try again."
    } finally { processing = false; progress.visibility = View.GONE }
}
