/*
 * Draws one attachment thumbnail as an ImageView hosted through AndroidView. Album and folder
 * kinds show a tinted icon, and every other kind loads its media through setMediaThumbnail. Reset
 * and release clear any Glide request, so a reused or discarded view does not keep loading an old
 * image.
 */
@file:JvmName("SharedAttachmentStripKt")

package app.iso.gk.notes

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.iso.gk.utils.setMediaThumbnail
import com.bumptech.glide.Glide
import com.google.android.material.color.MaterialColors

@Composable
fun NoteAttachmentThumbnail(item: NoteAttachment) {
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        },
        modifier = Modifier.fillMaxSize(),
        onReset = { imageView ->
            Glide.with(imageView).clear(imageView)
            imageView.setTag(R.id.boundMediaThumbnailKey, null)
        },
        onRelease = { imageView ->
            Glide.with(imageView).clear(imageView)
        },
        update = remember(item) {
            { imageView ->
                if (item.kind in setOf("album", "folder")) {
                    // Cancels any earlier media load and clears the bound key, so that load cannot
                    // replace the icon.
                    Glide.with(imageView).clear(imageView)
                    imageView.setTag(R.id.boundMediaThumbnailKey, null)
                    imageView.imageTintList = ColorStateList.valueOf(
                        MaterialColors.getColor(imageView, R.attr.colorPrimary),
                    )
                    imageView.setImageResource(R.drawable.ic_albums)
                } else {
                    // Drops the icon tint that an album entry may have left on a reused view.
                    imageView.imageTintList = null
                    imageView.setMediaThumbnail(item.media())
                }
            }
        },
    )
}
