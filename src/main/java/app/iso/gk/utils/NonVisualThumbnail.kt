/*
 * Loads a thumbnail for a media item into an ImageView, picking the route by the item's kind: app
 * stream URIs, PDFs, generic documents, audio, and images or videos each take their own path. The
 * cover bound last is stored as a view tag under boundMediaThumbnailKey. Binding the same cover
 * again skips the reload while a drawable or a live Glide request is present.
 */
package app.iso.gk.utils

import android.content.res.ColorStateList
import android.widget.ImageView
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.google.android.material.color.MaterialColors

internal fun ImageView.setMediaThumbnail(item: MediaItemObj) {
    // Stream URIs from the app's own provider have their query replaced by thumbnail=1 and are
    // loaded without disk caching. The bound tag is cleared so that a later non-stream bind never
    // matches it.
    if (item.uri?.authority == "${context.packageName}.stream") {
        imageTintList = null
        setTag(R.id.boundMediaThumbnailKey, null)
        Glide.with(this)
            .load(item.uri!!.buildUpon().clearQuery().appendQueryParameter("thumbnail", "1").build())
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(this)
        return
    }

    val cover = AlbumTileContent.cover(item)
    val request = DrawableImageViewTarget(this).request
    // The icon flag covers everything that is not an image, video or PDF, including audio. The
    // document flag excludes audio, and only documents get the primary-colour tint.
    val icon = !item.isImage && !item.isVideo && !item.isPdf
    val document = icon && !item.isAudio
    imageTintList = document.takeIf { it }?.let {
        ColorStateList.valueOf(MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary))
    }
    // The reload is skipped only when the cover matches and something is already shown. For icons
    // that means a drawable is set; otherwise the view's Glide request must be complete or
    // running.
    if (getTag(R.id.boundMediaThumbnailKey) == cover && when {
            icon -> drawable != null
            request != null -> request.isComplete || request.isRunning
            else -> false
        }
    ) return
    setTag(R.id.boundMediaThumbnailKey, cover)

    when {
        item.isPdf && item.uri != null ->
            Glide.with(this)
                .load(PdfThumbnail(item.uri!!, item.dateModified))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(384)
                .fitCenter()
                .placeholder(R.drawable.ic_file_pdf)
                .error(R.drawable.ic_file_pdf)
                .into(this)

        document -> {
            Glide.with(this).clear(this)
            setImageResource(
                DocumentKind.of(item.mimeType, item.nameRaw ?: item.name)?.icon
                    ?: R.drawable.ic_system_file_picker,
            )
        }

        item.isAudio -> MusicArtwork.showMedia(this, item)

        item.isImage || item.isVideo ->
            if (item.uri != null) {
                setThumbnail(item.uri!!, false, signature = item.dateModified)
            } else {
                Glide.with(this).clear(this)
                setImageDrawable(null)
            }

        else -> {
            Glide.with(this).clear(this)
            setImageResource(R.drawable.ic_system_file_picker)
        }
    }
}
