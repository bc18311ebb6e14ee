/*
 * Decodes a resource id into player artwork using the same decodePlayerArtwork path as covers.
 */
package app.iso.gk.ui.viewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun MusicPlayerActivity.fallbackArtwork(fallback: Int): Bitmap? =
    decodePlayerArtwork { BitmapFactory.decodeResource(resources, fallback, it) }
