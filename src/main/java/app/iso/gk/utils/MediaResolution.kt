/*
 * Reads the pixel dimensions of an image or video and formats them with mediaResolutionLabel,
 * returning null for non-visual files, missing metadata or failed reads. readLocalMediaResolution
 * classifies a file path and hands a file Uri to readMediaResolution, which uses
 * MediaMetadataRetriever for video and bounds-only bitmap decoding otherwise.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.obvoto.shared.screens.mediaResolutionLabel
import java.io.File
import java.io.IOException

fun readLocalMediaResolution(context: Context, path: String): String? {
    // The type comes from the path alone, since no stored type or MIME string is passed.
    val mediaType = MediaTypeSupport.resolveMediaType(0, null, path)
    if (!MediaTypeSupport.isVisualType(mediaType)) return null

    return readMediaResolution(
        context = context,
        uri = Uri.fromFile(File(path)),
        // 3 is the video media type
        video = mediaType == 3
    )
}

fun readMediaResolution(context: Context, uri: Uri, video: Boolean): String? {
    return try {
        if (video) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                val width = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: return null
                val height = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: return null
                val rotation = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull()
                // A 90 or 270 degree rotation swaps the sides, so a 1920x1080 stream with rotation
                // 90 is labelled as 1080 by 1920.
                if (rotation == 90 || rotation == 270) {
                    mediaResolutionLabel(height, width)
                } else {
                    mediaResolutionLabel(width, height)
                }
            } finally {
                // Runs on the early null returns too.
                retriever.release()
            }
        } else {
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) {
                    null
                } else {
                    // Decoding only the bounds fills outWidth and outHeight without allocating
                    // pixels.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeStream(input, null, options)
                    mediaResolutionLabel(options.outWidth, options.outHeight)
                }
            }
        }
    } catch (e: IOException) {
        null
    } catch (e: RuntimeException) {
        null
    }
}
