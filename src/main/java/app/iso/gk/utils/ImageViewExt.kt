package app.iso.gk.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import app.iso.gk.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey

/** Default grid-tile size, in pixels. */
private const val GRID_THUMBNAIL_SIZE = 360

/** Long edge for the fullscreen image preview, in pixels. */
private const val FULLSCREEN_PREVIEW_SIZE = 2048

/**
 * Loads a grid/card thumbnail of [uri] into this view via Glide, downsampled to [overrideSize] pixels.
 * - [withTransition]: cross-fade in.
 * - [signature]: a cache key that changes whenever the media is edited or replaced, so Glide
 *   reloads it instead of serving a stale cached bitmap.
 * - [showPlaceholder]: placeholder colour while the thumbnail loads.
 * - [highQuality]: full-colour decode for a crisp fullscreen preview.
 * - [allowUpscale]: when false, the image is scaled with `centerInside`.
 * - [frameTimeUs]: video frame to show, in microseconds.
 */
fun ImageView.setThumbnail(
    uri: Uri,
    withTransition: Boolean = true,
    overrideSize: Int = GRID_THUMBNAIL_SIZE,
    signature: Long = 0L,
    showPlaceholder: Boolean = true,
    highQuality: Boolean = false,
    allowUpscale: Boolean = true,
    frameTimeUs: Long? = null
) {
  // RESOURCE caches the decoded, resized result on disk, so each overrideSize is cached as its own
  // entry.
  val request = Glide.with(context).load(uri)
      .override(overrideSize)
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
      .let {
        // The frame time is in microseconds.
        if(frameTimeUs != null) it.frame(frameTimeUs) else it
      }
      .let {
        if(highQuality) it.format(DecodeFormat.PREFER_ARGB_8888) else it
      }
      .let {
        if(showPlaceholder) it.placeholder(R.color.thumbnail_placeholder) else it
      }
      .let {
        // 0L doubles as "no signature", so a real signature of 0 falls back to the default cache
        // key.
        if(signature != 0L) it.signature(ObjectKey(signature)) else it
      }

  val transitioned = if(withTransition) request.transition(DrawableTransitionOptions.withCrossFade()) else request
  // centerInside fits the image inside the view without enlarging a smaller one.
  val finalRequest = if (!allowUpscale) transitioned.centerInside() else transitioned
  finalRequest.into(this)
}

/**
 * A sharp, full-resolution preview for fullscreen viewing: decoded bigger than the grid thumbnail so
 * zooming stays crisp. The preview uses neither a placeholder nor a crossfade.
 */
fun ImageView.setPreviewImage(
    uri: Uri,
    signature: Long = 0L,
    allowUpscale: Boolean = true,
) {
  // Going through setThumbnail keeps the same caching and signature rules. ARGB_8888 gives full
  // colour at the larger 2048 px decode.
  setThumbnail(
      uri = uri,
      withTransition = false,
      overrideSize = FULLSCREEN_PREVIEW_SIZE,
      signature = signature,
      showPlaceholder = false,
      highQuality = true,
      allowUpscale = allowUpscale,
  )
}

/**
 * Reloads [uri] into this view with [transformation] applied, replacing whatever is shown — the
 * in-place preview of a photo filter. With a null transformation it reloads unedited. Both the
 * disk and the memory cache are skipped.
 *
 * [onFinished] runs once the reload has settled, with true if it loaded and false if it failed.
 */
fun ImageView.applyFilter(
    uri: Uri,
    transformation: Transformation<Bitmap>?,
    onFinished: ((loaded: Boolean) -> Unit)? = null,
) {
  // Both caches are skipped, so each reload decodes fresh and no filtered result is kept.
  var request = Glide.with(context).load(uri)
      .diskCacheStrategy(DiskCacheStrategy.NONE)
      .skipMemoryCache(true)
  if (transformation != null) request = request.apply(RequestOptions.bitmapTransform(transformation))
  if (onFinished != null) {
    request = request.listener(object : RequestListener<Drawable> {
      override fun onLoadFailed(
          e: GlideException?,
          model: Any?,
          t: Target<Drawable>,
          first: Boolean
      ): Boolean {
        onFinished(false)
        // Returning false lets Glide carry on with its normal failure handling.
        return false
      }

      override fun onResourceReady(
          r: Drawable,
          m: Any,
          t: Target<Drawable>?,
          d: DataSource,
          first: Boolean
      ): Boolean {
        // Returning false lets Glide still set the drawable. This callback runs just before the
        // drawable reaches the view.
        onFinished(true)
        return false
      }
    })
  }
  request.into(this)
}

/** Reloads a thumbnail bypassing both the disk and the memory cache. */
fun ImageView.setThumbnailSkippingCache(uri: Uri) {
  Glide.with(context)
    .load(uri)
    .override(GRID_THUMBNAIL_SIZE)
    .diskCacheStrategy(DiskCacheStrategy.NONE)
    .skipMemoryCache(true)
    .into(this)
}
