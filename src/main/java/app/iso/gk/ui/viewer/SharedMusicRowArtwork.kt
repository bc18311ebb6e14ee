/*
 * Loads music artwork through Glide into a Compose painter and draws it in a row, with a bundled
 * audio-track icon as fallback. A Glide target fills or clears remembered state, so reading that
 * state recomposes the caller when the image arrives. A DisposableEffect starts the request and
 * clears it on key change or disposal.
 */
package app.iso.gk.ui.viewer

import android.graphics.drawable.Drawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.ui.AndroidDrawablePainter
import app.iso.gk.utils.MusicArtwork
import app.obvoto.shared.controls.MusicArtworkImage
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

@Composable
fun SharedMusicRowArtwork(
  source: MusicArtwork.Source?,
  cornerRadius: Dp = 0.dp
) {
  // A null source draws nothing, not even the icon.
  if (source == null) return
  // The painter stays null until Glide delivers a drawable, so the icon shows first.
  val painter = rememberMusicArtworkPainter(source)
    ?: painterResource(R.drawable.ic_audiotrack)
  MusicArtworkImage(
    painter,
    cornerRadius = cornerRadius,
    contentDescription = null
  )
}

@Composable
fun rememberMusicArtworkPainter(
  source: MusicArtwork.Source,
  pixels: Int = 256
): Painter? {
  val context = LocalContext.current
  // Keyed on source and pixels, so a new source starts from null instead of showing the old image.
  var preview: AndroidDrawablePainter? by remember(source, pixels) {
    mutableStateOf(null)
  }

  DisposableEffect(context, source, pixels) {
    val requests = Glide.with(context)
    val target = object : CustomTarget<Drawable>(pixels, pixels) {
      override fun onResourceReady(
        resource: Drawable,
        transition: Transition<in Drawable>?
      ) {
        // Closes the painter being replaced before dropping the reference.
        preview?.close()
        preview = AndroidDrawablePainter(resource)
      }

      // Runs when the request is cleared, including from onDispose, so a released drawable is no
      // longer drawn.
      override fun onLoadCleared(placeholder: Drawable?) {
        preview?.close()
        preview = null
      }
    }

    val load = requests
      .load(source.model)
      .override(pixels, pixels)
      .centerCrop()
      .dontAnimate()
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
    // Show the fallback drawable while loading and on error, unless it is the model itself
    if (source.model != source.fallback) {
      val fallback = requests
        .load(source.fallback)
        .override(pixels, pixels)
        .centerCrop()
        .dontAnimate()
      load
        .thumbnail(fallback.clone())
        .error(fallback)
    }
    load.into(target)

    // Runs before a restarted effect issues its new request.
    onDispose { requests.clear(target) }
  }

  return preview
}
