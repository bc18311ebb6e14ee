/*
 * Runs one clearing pass as a suspend call: the chosen clear, then a toast with either the result
 * or the error text, then a finally block that hands the cache controls back to the settings
 * canvas.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.Toast
import app.iso.gk.utils.GalleryCache
import java.util.concurrent.CancellationException

/** Clears the gallery cache (or only its thumbnails) and then re-enables and refreshes the cache controls. */
internal class GalleryCacheClearer(
    private val thumbnailsOnly: Boolean,
    private val context: Context,
    private val canvas: SettingsOffCanvas
) {
    suspend fun run() {
        try {
            if (thumbnailsOnly) {
                GalleryCache.clearThumbnails(context)
            } else {
                GalleryCache.clear(context)
            }

            Toast.makeText(
                context,
                if (thumbnailsOnly) "Thumbnail cache cleared" else "Cache cleared",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed clear by the
            // generic handler below.
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "Could not clear cache", Toast.LENGTH_LONG).show()
        } finally {
            // This runs after success, failure or cancellation alike, but is skipped when the
            // canvas no longer has a view.
            if (canvas.view != null) {
                canvas.binding.btnDeleteCache.isEnabled = true
                canvas.cacheDetail?.isEnabled = true
                canvas.thumbnailCacheDetail?.isEnabled = true
                canvas.cacheLabel = null
                canvas.thumbnailCacheLabel = null

                canvas.setCache()

            }
        }
    }
}
