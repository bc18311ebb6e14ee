/*
 * Shows a 36dp thumbnail for one quick share history entry. When the entry's preview path ends in
 * an image or video extension, Glide decodes it center-cropped into a drawable, which is wrapped
 * in a painter held in Compose state. Otherwise, or after a failed load, a fallback icon resource
 * is passed instead. The painter and failure flag are keyed on the preview path and pixel size, so
 * either change resets both, and the effect clears the Glide request when it leaves composition or
 * its keys change.
 */
package app.iso.gk.ui

import android.graphics.drawable.Drawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.utils.DocumentKind
import app.obvoto.shared.controls.QuickShareFileThumbnail
import app.obvoto.shared.screens.QuickShareHistoryFile
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.util.Locale

// File extensions for which a Glide thumbnail is loaded.
private val thumbnailExtensions =
    setOf(
        "jpg",
        "jpeg",
        "png",
        "webp",
        "gif",
        "bmp",
        "heic",
        "heif",
        "mp4",
        "mkv",
        "mov",
        "webm",
        "3gp",
    )

@Composable
fun QuickShareHistoryThumbnail(file: QuickShareHistoryFile) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Glide's CustomTarget needs a positive size, so the value is kept at least 1 px even if
    // density rounds it down; at density 2.0 this gives 72 px.
    val imageSize = with(density) { 36.dp.roundToPx() }.coerceAtLeast(1)
    val preview = file.preview
    val previewPainter = remember(preview, imageSize) { mutableStateOf<AndroidDrawablePainter?>(null) }
    val failed = remember(preview, imageSize) { mutableStateOf(false) }

    DisposableEffect(context, preview, imageSize) {
        // A blank preview path yields no source, so no request is made and only the fallback icon
        // shows.
        val source = file.preview.takeIf { it.isNotBlank() }?.let(::File)
        // The extension is lowercased before the check, so "IMG.JPG" matches "jpg"; any other
        // extension skips Glide.
        if (source == null || source.extension.lowercase(Locale.ROOT) !in thumbnailExtensions) {
            return@DisposableEffect onDispose {}
        }
        val requestManager = Glide.with(context)
        val target =
            object : CustomTarget<Drawable>(imageSize, imageSize) {
                private fun replacePainter(drawable: Drawable?) {
                    // The painter already stored is closed before it is replaced, both when a new
                    // drawable arrives and when the request is cleared.
                    previewPainter.value?.close()
                    previewPainter.value = drawable?.let(::AndroidDrawablePainter)
                }

                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?,
                ) {
                    failed.value = false
                    replacePainter(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    failed.value = true
                    replacePainter(null)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    replacePainter(null)
                }

                // Glide calls onStart and onStop as the context's lifecycle starts and stops, and
                // these forward the calls to the current painter.
                override fun onStart() {
                    previewPainter.value?.start()
                }

                override fun onStop() {
                    previewPainter.value?.stop()
                }
            }
        requestManager.load(source).centerCrop().into(target)
        // Clearing the request releases the painter through onLoadCleared.
        onDispose { requestManager.clear(target) }
    }

    // After a failed load the text icon is used rather than the icon DocumentKind picks from the
    // entry's state name.
    val fallback =
        if (failed.value) {
            R.drawable.ic_file_text
        } else {
            DocumentKind.of(null, file.state.name)?.icon ?: R.drawable.ic_file_text
        }
    QuickShareFileThumbnail(
        previewPainter.value,
        painterResource(fallback),
    )
}
