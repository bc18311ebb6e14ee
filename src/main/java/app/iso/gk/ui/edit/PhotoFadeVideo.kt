/*
 * Turns one still image into an MP4 of the given length with a fade, by building an encoder
 * argument string and running it through EditCommandExport. Progress percentages are posted to the
 * UI thread and shown on the processing overlay while the export runs. On success the temporary
 * output is opened. On failure it is deleted and a toast is shown, while cancellation is rethrown.
 * The source image is deleted in every case.
 */
package app.iso.gk.ui.edit

import android.view.View
import android.widget.Toast
import app.iso.gk.utils.EditCommandExport
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.showProgress
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

/** Creates and opens a still-image to video fade-in or fade-out. */
internal class PhotoFadeVideo(
    private val activity: PhotoEditActivity,
    private val file: File,
    private val duration: Double,
    private val both: Boolean,
    private val fadeIn: Boolean
) {
    /** Runs the export, opens the result and reports failure; cancellation is rethrown. */
    suspend fun run() {
        activity.binding.layoutProcessing.showProgress(EditProgress("Creating photo video…"))
        val output = File.createTempFile("photo-fade-", ".mp4", activity.cacheDir)
        var exporting = true
        try {
            val seconds = duration
            // The fade lasts at most 2 s, or half the clip when both fades are wanted: 3 s with
            // both gives 1.5 s, and 10 s alone gives 2 s.
            val fadeDuration = minOf(2.0, if (both) seconds / 2 else seconds)
            val total = String.format(Locale.US, "%.3f", seconds)
            val direction = if (fadeIn) "in" else "out"
            // A fade-out starts one fade length before the end, so 10 s with a 2 s fade starts at
            // 8.
            val start = if (fadeIn) 0.0 else seconds - fadeDuration
            // The extra fade is always a fade-out that ends with the clip.
            val secondFade = if (both) ",fade=t=out:st=${seconds - fadeDuration}:d=$fadeDuration" else ""
            // Width and height are rounded up to even numbers, which yuv420p requires, so 1001x667
            // becomes 1002x668.
            val filter = "pad=ceil(iw/2)*2:ceil(ih/2)*2," +
                "fade=t=$direction:st=$start:d=$fadeDuration$secondFade"
            val arguments =
                "-loop 1 -framerate 30 -i \"${file.path}\" -t $total -vf \"$filter\" " +
                    "-c:v libx264 -preset veryfast -crf 12 -pix_fmt yuv420p " +
                    "-movflags +faststart -y \"${output.path}\""
            // The duration is passed in milliseconds (5.0 s gives 5000). A false result makes
            // check throw, which leads to the catch block.
            check(
                EditCommandExport.run(
                    arguments,
                    (seconds * 1_000).toLong()
                ) { percent ->
                    activity.runOnUiThread {
                        // The flag is cleared in finally, so progress posted after the export ends
                        // does not reopen the overlay.
                        if (exporting && !activity.isDestroyed) {
                            activity.binding.layoutProcessing.showProgress(
                                EditProgress(
                                    "Creating photo video…",
                                    percent
                                )
                            )
                        }
                    }
                })
            activity.openCreatedVideo(output)
        } catch (error: Exception) {
            // Failure is reported and the output removed before a cancellation is rethrown, so
            // cancelled runs are cleaned up too.
            activity.backgroundWork.failure()
            output.delete()
            if (error is CancellationException) throw error
            Toast.makeText(
                activity,
                "Unable to create fade",
                Toast.LENGTH_LONG
            ).show()
        } finally {
            exporting = false
            file.delete()
            // The overlay is left visible while a generated-video save is still using it.
            if (!activity.generatedVideoSave.isSaving) {
                activity.binding.layoutProcessing.root.visibility = View.GONE
            }
        }
    }
}
