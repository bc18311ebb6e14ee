package app.obvoto.shared.screens

/**
 * Byte and pixel ceilings for media decoding, caching and playback.
 */
internal object MediaResourceBudget {
const val THUMBNAIL_EDGE_PX = 480
const val FULLSCREEN_PREVIEW_EDGE_PX = 2_048
const val BITMAP_POOL_BYTES = 16 * 1024 * 1024
const val THUMBNAIL_CACHE_BYTES = 32 * 1024 * 1024
const val PLAYBACK_BUFFER_BYTES = 16 * 1024 * 1024
const val PLAYBACK_BUFFER_SECONDS = 10.0

/** Trims once 85% of the maximum is used or less than 48 MiB remain. */
fun shouldTrimThumbnailCaches(usedBytes: Long, maximumBytes: Long): Boolean =
        maximumBytes > 0 && (usedBytes.toDouble() / maximumBytes >= 0.85 || maximumBytes - usedBytes < 48 * 1_024 * 1_024)
/**
 * True only for the settled page while not browsing, so pages passing mid-swipe never claim full
 * viewer media.
 */
fun ownsFullViewerMedia(page: Int, settledPage: Int, browsing: Boolean): Boolean =
        page == settledPage && !browsing
}
