/*
 * Copies the picked media into temp JPG files off the calling context, then starts MergeActivity
 * with their paths, a title and a frame duration while a progress overlay shows.
 */
package app.iso.gk.ui.edit

import android.content.Intent
import android.net.Uri
import android.view.View
import app.iso.gk.R
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorExecution
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.showProgress
import kotlinx.coroutines.withContext

internal suspend fun PhotoEditActivity.startSlideshow(
    picker: EditorMediaPicker,
    stopMotion: Boolean,
    mediaUris: List<Uri>
) { val layoutProcessing = binding.layoutProcessing
        layoutProcessing.showProgress(EditProgress("Preparing slideshow…"))

        try {
            // Copy uris to temp jpg files
            val mediaFilePaths: List<String> = withContext(EditorExecution.dispatcher) {
                // Running on the editor dispatcher keeps the file copying off the caller's
                // context.
                FileUtil.copyUrisToTempFiles(mediaUris, this@startSlideshow, "jpg")
            }

            // Stop motion gets a fixed title and 200 ms per frame, while slideshows get 3000 ms.
            val mergeIntent = Intent(this@startSlideshow, MergeActivity::class.java)
                .putStringArrayListExtra("MediaPathsKey", ArrayList(mediaFilePaths))

            // Start merge activity
            startActivity(
                mergeIntent.putExtra(
                    "MediaNameKey",
                    if (stopMotion) "Stop Motion" else getString(R.string.slideshow)
                ).putExtra("photo_frame_duration_ms", if (stopMotion) 200L else 3000L)
            )
        } finally {
            // Being in finally, this hides the overlay even when copying throws.
            binding.layoutProcessing.root.visibility = View.GONE
        }
    }
