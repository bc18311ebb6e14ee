package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.utils.GalleryCache

/** Reads gallery cache usage using the application context. */
internal class CacheUsageLoader(private val appContext: Context) {
    /**
     * Any failure from GalleryCache.usage reaches the caller unchanged.
     */
    suspend fun load(): GalleryCache.Usage = GalleryCache.usage(appContext)
}
