/*
 * Builds a filmstrip of video frames sized to fit a target area, and picks a theme color for the
 * playhead. loadVideoFilmstrip checks its inputs, then on the IO dispatcher opens a
 * MediaMetadataRetriever from a file path or a content Uri and reads the duration. It asks
 * filmstripSampleTimes for sixteen sample times and decodes one frame at each through
 * CompatibleMediaDecode.video. The caller's cancellation is checked between frames. On failure,
 * frames already decoded are recycled, cancellation is rethrown and other errors give an empty
 * list.
 */
package app.iso.gk.ui.edit.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.iso.gk.R
import app.iso.gk.utils.CompatibleMediaDecode
import app.iso.gk.utils.DecoderResources
import app.obvoto.shared.editor.filmstripSampleTimes
import com.google.android.material.color.MaterialColors
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

internal suspend fun loadVideoFilmstrip(
    context: Context,
    sourceUri: Uri?,
    sourcePath: String?,
    targetWidth: Int,
    targetHeight: Int,
): List<Bitmap?> {
    if (targetWidth <= 0 || targetHeight <= 0) {
        return emptyList()
    }
    if (sourceUri == null && sourcePath.isNullOrEmpty()) {
        return emptyList()
    }

    // One count sets both the number of sample times and the width share each frame gets.
    val thumbnailCount = 16
    // Captured here because the blocking lambdas below cannot read the suspending caller's
    // context, yet must check its Job.
    val callerContext = coroutineContext
    // Declared outside the try so the catch block can recycle frames decoded before a failure.
    val bitmaps = ArrayList<Bitmap?>()

    return try {
        runInterruptible(Dispatchers.IO) {
            DecoderResources.decode(
                3,
                { callerContext.ensureActive() },
            ) {
                val retriever = MediaMetadataRetriever()
                try {
                    // A path is used only if the file exists; otherwise a non-null Uri is tried.
                    if (!sourcePath.isNullOrEmpty() && File(sourcePath).exists()) {
                        retriever.setDataSource(sourcePath)
                    } else if (sourceUri != null) {
                        retriever.setDataSource(context.applicationContext, sourceUri)
                    } else {
                        return@decode emptyList()
                    }

                    // A missing or non-numeric duration ends with an empty list rather than an
                    // exception.
                    val durationMs = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: return@decode emptyList()
                    // For example, a width of 800 gives 50 px per frame; a width under 16 divides
                    // to 0 and is raised to 1.
                    val thumbnailWidth = (targetWidth / thumbnailCount).coerceAtLeast(1)

                    filmstripSampleTimes(durationMs, thumbnailCount).mapTo(bitmaps) { timeMs ->
                        callerContext.ensureActive()
                        CompatibleMediaDecode.video(
                            retriever,
                            TimeUnit.MILLISECONDS.toMicros(timeMs),
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            thumbnailWidth,
                            targetHeight,
                        )
                    }
                    bitmaps
                } finally {
                    // Runs on success, failure and cancellation alike, so the retriever is never
                    // left open.
                    retriever.release()
                }
            }
        }
    } catch (failure: Exception) {
        bitmaps.forEach { it?.recycle() }
        // Cancellation is rethrown after recycling so the caller's coroutine still sees it.
        if (failure is CancellationException) throw failure
        emptyList()
    }
}

internal fun videoFilmstripPlayheadColor(context: Context): Int {
    return MaterialColors.getColor(context, R.attr.colorPrimary, Color.WHITE)
}
