/*
 * Picks player artwork: a custom cover file takes priority over embedded image bytes, and null is
 * returned when neither exists.
 */
package app.iso.gk.ui.viewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal fun MusicPlayerActivity.chooseArtwork(customCover: File?, embedded: ByteArray?): Bitmap? = when {
    customCover != null -> decodePlayerArtwork { BitmapFactory.decodeFile(customCover.path, it) }
    embedded != null -> decodePlayerArtwork { BitmapFactory.decodeByteArray(embedded, 0, embedded.size, it) }
    else -> null
}
